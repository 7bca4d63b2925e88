package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.renderer.culling.Frustum;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Activity monitor - frustum cull check ({@code Frustum.isVisible}).
 * Same observation-only role as the other {@code ReplaySense*Mixin}s.
 */
@Mixin(Frustum.class)
public abstract class ReplaySenseFrustumMixin {


	/**
	 * Every visibility test reports SENSE_FRUSTUM, whether the result is visible or not.
	 */
	@ModifyReturnValue(method = "isVisible", at = @At("RETURN"), require = 0)
	private boolean createTickController$senseFrustum(boolean visible) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_FRUSTUM);
		return visible;
	}


}
