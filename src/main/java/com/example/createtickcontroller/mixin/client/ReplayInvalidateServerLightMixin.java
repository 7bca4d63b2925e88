/*
 * Reports each section given to ClientLevel.setSectionDirtyWithNeighbors to BeReplay as a dirty
 * light section. It runs at HEAD and only while BeReplay.enabled is set.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Light-section-dirty invalidation: one hook on
 * {@code ClientLevel.setSectionDirtyWithNeighbors} reports the dirtied
 * section coordinates to {@link BeReplay}.
 */
@Mixin(ClientLevel.class)
public abstract class ReplayInvalidateServerLightMixin {


	/**
	 * Only the centre coordinates are reported, not the neighbouring sections that the vanilla
	 * method also dirties.
	 */
	@Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"), require = 0)
	private void createTickController$replayServerLight(int x, int y, int z, CallbackInfo ci) {
		if (BeReplay.enabled)
			BeReplay.onLightSectionDirty(x, y, z);
	}


}
