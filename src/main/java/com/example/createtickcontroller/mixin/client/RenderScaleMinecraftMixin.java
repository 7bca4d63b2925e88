package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.upscale.Upscaler;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Swap the main render target for the upscaler's scaled target while one is active.
 */
@Mixin(Minecraft.class)
public abstract class RenderScaleMinecraftMixin {


	/**
	 * Returns {@link Upscaler#scaledTarget} when set, otherwise the vanilla main target.
	 */
	@ModifyReturnValue(method = "getMainRenderTarget", at = @At("RETURN"))
	private RenderTarget createTickController$renderScaleTarget(RenderTarget original) {
		// The field is read once so the null check and the returned value are the same target.
		// Null means no scaled target, and the vanilla one is returned.
		RenderTarget scaled = Upscaler.scaledTarget;
		return scaled != null ? scaled : original;
	}


}
