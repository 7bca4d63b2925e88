/*
 * Runs at the head of renderPath for each connection drawn. On every call it marks
 * GpuFactoryPathVisual.HOOK live and passes the block entity to GpuCpuShading. Then, only if
 * GpuFactoryPathVisual is enabled, it cancels the CPU path draw when the panel's GpuPathHolder
 * paths flag is set.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuShading;
import com.example.createtickcontroller.client.flw.GpuFactoryPathVisual;
import com.example.createtickcontroller.client.flw.GpuPathHolder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelConnection;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the CPU connection path draw for panels whose paths are drawn on the GPU.
 */
@Mixin(value = FactoryPanelRenderer.class, remap = false)
public abstract class FactoryPanelRendererPathFlwSkipMixin {

    /**
     * The descriptor is split into joined strings only for line width. It names the renderPath
     * that takes behaviour, connection, partial ticks, pose stack, buffer source and two ints.
     */
    @Inject(method = "renderPath(Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;"
                    + "Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelConnection;"
                    + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$skipPathOnGpu(FactoryPanelBehaviour behaviour,
            FactoryPanelConnection connection, float partialTicks, PoseStack ms, MultiBufferSource buffer,
            int light, int overlay, CallbackInfo ci) {
        GpuFactoryPathVisual.HOOK.markLive();
        GpuCpuShading.capture(behaviour != null ? behaviour.blockEntity : null);
        if (!GpuFactoryPathVisual.enabled() || behaviour == null) {
            return; // flag off = the upstream path draw
        }
        // The decision depends only on the panel's block entity, not on the connection. So when a
        // panel is flagged, every one of its connections is skipped.
        if (behaviour.blockEntity instanceof GpuPathHolder h && h.createTickController$gpuPaths()) {
            ci.cancel();
        }
    }
}
