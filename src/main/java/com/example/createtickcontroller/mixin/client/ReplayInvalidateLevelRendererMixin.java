/*
 * Reports client block changes to BeReplay from the HEAD of three LevelRenderer methods, without
 * changing what they do. Nothing is reported while BeReplay.enabled is false.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client block-change invalidation via {@code LevelRenderer} block-dirty marking.
 * {@code blockChanged} and {@code setBlockDirty} report single block changes to
 * {@link BeReplay}; {@code allChanged} invalidates everything.
 */
@Mixin(LevelRenderer.class)
public abstract class ReplayInvalidateLevelRendererMixin {


	/**
	 * At HEAD, BeReplay sees the old and new states before the vanilla body runs. The flags
	 * argument is not used.
	 */
	@Inject(method = "blockChanged", at = @At("HEAD"), require = 0)
	private void createTickController$replayBlockChanged(BlockGetter level, BlockPos pos,
											 BlockState oldState, BlockState newState,
											 int flags, CallbackInfo ci) {
		if (BeReplay.enabled) BeReplay.onBlockChanged(pos, oldState, newState);
	}

	/**
	 * The full descriptor picks the BlockPos, BlockState, BlockState overload among the
	 * setBlockDirty methods.
	 */
	@Inject(method = "setBlockDirty(Lnet/minecraft/core/BlockPos;"
		+ "Lnet/minecraft/world/level/block/state/BlockState;"
		+ "Lnet/minecraft/world/level/block/state/BlockState;)V", at = @At("HEAD"), require = 0)
	private void createTickController$replayBlockDirty(BlockPos pos, BlockState oldState,
											BlockState newState, CallbackInfo ci) {
		// This reports the same way as blockChanged, so either path reaching the renderer reaches
		// BeReplay.
		if (BeReplay.enabled) BeReplay.onBlockChanged(pos, oldState, newState);
	}

	/**
	 * A whole-renderer reset sends one invalidateAll rather than reports for each position.
	 */
	@Inject(method = "allChanged", at = @At("HEAD"), require = 0)
	private void createTickController$replayAllChanged(CallbackInfo ci) {
		if (BeReplay.enabled) BeReplay.invalidateAll();
	}


}
