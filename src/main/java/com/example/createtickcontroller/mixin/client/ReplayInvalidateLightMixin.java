package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A changed light section stales any build that sampled it: every
 * {@code ClientChunkCache.onLightUpdate} is reported to {@link BeReplay}
 * as a dirty section. Integer section coordinates keep the hot path
 * allocation-free.
 */
@Mixin(ClientChunkCache.class)
public abstract class ReplayInvalidateLightMixin {


	/**
	 * Fires for every light layer, and the layer is not passed on. Only section coordinates reach
	 * BeReplay.
	 */
	@Inject(method = "onLightUpdate", at = @At("HEAD"), require = 0)
	private void createTickController$replayLight(LightLayer layer, SectionPos pos, CallbackInfo ci) {
		// Plain ints are passed rather than the SectionPos.
		if (BeReplay.enabled)
			BeReplay.onLightSectionDirty(pos.x(), pos.y(), pos.z());
	}


}
