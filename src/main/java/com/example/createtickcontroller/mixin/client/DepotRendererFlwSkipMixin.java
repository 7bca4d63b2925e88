/*
 * Hooks the start of Create's depot renderer: each call first marks the depot skip hook as
 * reached, then returns early when both Flywheel item settings are on and the depot reports that
 * its items are drawn on the GPU.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwCpuSkipHook;
import com.example.createtickcontroller.client.flw.FlwGpuItemsHolder;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Cancels the CPU depot render only while the Flywheel depot items are
 *  enabled and this depot's items are flagged as drawn on the GPU. */
@Mixin(value = DepotRenderer.class, remap = false)
public abstract class DepotRendererFlwSkipMixin {

    /**
     * The full descriptor pins one renderSafe overload, and require = 0 means a missing target is
     * not an error; the hook is then simply not applied and markLive is never called.
     */
    @Inject(
        method = "renderSafe(Lcom/simibubi/create/content/logistics/depot/DepotBlockEntity;"
               + "FLcom/mojang/blaze3d/vertex/PoseStack;"
               + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
        at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipWhenOnGpu(DepotBlockEntity be,
            float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay, CallbackInfo ci) {
        // Shows the skip hook is applied and reached.
        FlwCpuSkipHook.DEPOT.markLive();
        // All four tests must pass: with flywheelItems on but flywheelItemsDepot off the CPU
        // render still runs even for a flagged depot, and a depot that does not implement
        // FlwGpuItemsHolder is never skipped.
        if (TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsDepot
                && be instanceof FlwGpuItemsHolder holder
                && holder.createTickController$gpuItems()) {
            // Cancelling at the head skips the whole CPU render of this depot for this call.
            ci.cancel();
        }
    }
}
