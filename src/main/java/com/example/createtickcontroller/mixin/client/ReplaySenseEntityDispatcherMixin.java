package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Activity monitor - entity-renderer camera orientation
 * ({@code EntityRenderDispatcher.cameraOrientation}). Same observation-only
 * role as {@link ReplaySenseCameraMixin}; covered separately because an
 * entity renderer can read this without touching {@code Camera}'s own getters.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class ReplaySenseEntityDispatcherMixin {


	/**
	 * Reports SENSE_CAMERA, like the Camera getters, and returns the orientation unchanged.
	 */
	@ModifyReturnValue(method = "cameraOrientation", at = @At("RETURN"), require = 0)
	private Quaternionf createTickController$senseOrientation(Quaternionf q) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return q;
	}


}
