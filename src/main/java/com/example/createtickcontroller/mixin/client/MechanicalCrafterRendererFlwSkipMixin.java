/*
 * Cancels Create's mechanical crafter render at its head when GPU parts are enabled and the
 * crafter reports its parts as on the GPU. For that frame neither the parts nor the grid items are
 * drawn on the CPU.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuSkipHook;
import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.flw.GpuPartsVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.crafter.MechanicalCrafterBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the CPU crafter render (parts and grid items) while the crafter's parts are on the GPU. */
@Mixin(targets = "com.simibubi.create.content.kinetics.crafter.MechanicalCrafterRenderer", remap = false)
public abstract class MechanicalCrafterRendererFlwSkipMixin {

    @Inject(method = "renderSafe(Lcom/simibubi/create/content/kinetics/crafter/MechanicalCrafterBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipWhenOnGpu(MechanicalCrafterBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Marked before any check, so the hook shows as live even when nothing is skipped.
        GpuCpuSkipHook.CRAFTER.markLive();
        // All three conditions must hold; a block entity without the holder interface always takes
        // the CPU path.
        if (GpuPartsVisual.enabled() && be instanceof GpuPartsHolder h && h.createTickController$gpuParts()) {
            // Cancelling at the head drops the whole renderSafe body, grid items included, not
            // just the parts.
            ci.cancel();
        }
    }
}
