/*
 * Cancels the CPU drawing of printer heads in a printer block entity renderer when that block
 * entity says its heads are drawn as Flywheel GPU instances. Cancelling at the getProgress call
 * leaves whatever renderSafe drew before that call in place.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwCpuSkipHook;
import com.example.createtickcontroller.client.flw.FlwGpuFiltersHolder;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code renderSafe} cancel: when printer heads are drawn as Flywheel GPU instances,
 * the CPU head rendering is skipped. {@link FlwCpuSkipHook#PRINTER_HEADS} is marked
 * live on every call.
 */
@Pseudo
@Mixin(targets = "plus.dragons.createenchantmentindustry.common.fluids.printer.PrinterRenderer", remap = false)
public abstract class PrinterRendererFlwSkipMixin {


	/**
	 * The full descriptor picks the six-argument renderSafe. Cancelling at the getProgress(float)
	 * call returns from renderSafe there. The printer argument is coerced to SmartBlockEntity
	 * because its own type is named only by string here.
	 */
	@Inject(method = "renderSafe("
		+ "Lplus/dragons/createenchantmentindustry/common/fluids/printer/PrinterBlockEntity;"
		+ "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
		at = @At(value = "INVOKE",
			target = "Lplus/dragons/createenchantmentindustry/common/fluids/printer/PrinterRenderer;"
				+ "getProgress(F)F"),
		cancellable = true, require = 0)
	private void createTickController$skipHeadsOnGpu(@Coerce SmartBlockEntity printer, float partialTicks,
										  PoseStack ms, MultiBufferSource buffer, int light, int overlay,
										  CallbackInfo ci) {
		// This runs before any config check, so the hook counts as live whenever renderSafe
		// reaches this call, even with the Flywheel options off.
		FlwCpuSkipHook.PRINTER_HEADS.markLive();
		// Skipping needs both config flags on and a block entity that implements the GPU-filters
		// holder and returns true. In any other case the CPU path continues.
		if (TickControllerClientConfig.flywheelItems && TickControllerClientConfig.flywheelPrinterHeads
			&& printer instanceof FlwGpuFiltersHolder holder && holder.createTickController$gpuHeads())
			ci.cancel();
	}


}
