/*
 * Every renderBulb call first records that the CPU path ran and passes the block entity to
 * GpuCpuShading. Only when GpuPartsVisual is enabled does it then check the flags on the block
 * entity. It cancels the CPU draw if either the parts flag or the bulbs flag is set.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuShading;
import com.example.createtickcontroller.client.flw.GpuCpuSkipHook;
import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.flw.GpuPartsVisual;
import com.example.createtickcontroller.client.flw.GpuPathHolder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the CPU bulb draw for panels whose parts or bulbs are drawn on the GPU. {@code require = 0} lets the
 * hook go away when the target is missing.
 */
@Mixin(value = FactoryPanelRenderer.class, remap = false)
public abstract class FactoryPanelRendererFlwSkipMixin {

    @Inject(method = "renderBulb(Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$skipBulbOnGpu(FactoryPanelBehaviour behaviour, float partialTicks,
            PoseStack ms, MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // markLive comes before any early return, so it runs on every renderBulb call, including
        // when the feature is off.
        GpuCpuSkipHook.FACTORY_BULB.markLive();
        // capture receives null when behaviour is null.
        GpuCpuShading.capture(behaviour != null ? behaviour.blockEntity : null);
        if (!GpuPartsVisual.enabled() || behaviour == null) {
            return; // flag off = the upstream bulb draw
        }
        // && binds tighter than ||, so this means (a GpuPartsHolder with parts on) or (a
        // GpuPathHolder with bulbs on). A block entity that implements neither type is never
        // skipped.
        boolean skip = behaviour.blockEntity instanceof GpuPartsHolder h && h.createTickController$gpuParts()
                || behaviour.blockEntity instanceof GpuPathHolder hp && hp.createTickController$gpuBulbs();
        if (skip) {
            ci.cancel();
        }
    }
}
