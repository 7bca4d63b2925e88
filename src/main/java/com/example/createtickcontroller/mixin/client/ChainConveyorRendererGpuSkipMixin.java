/*
 * Decides at the start of renderChains whether Create's CPU chain drawing runs. The conveyor
 * entity must carry a ChainGpuVisual through ChainGpuHolder, and Flywheel must support
 * visualization in the entity's level. Only then is the draw cancelled, after an optional
 * throttled self-check.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.ChainGpuHolder;
import com.example.createtickcontroller.client.flw.ChainGpuVisual;
import com.example.createtickcontroller.client.flw.GpuSelfCheck;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the CPU chains of a chain conveyor whose chains have a GPU visual while visualization is
 * supported. With GPU debugging on, a periodic self-check compares the visual against the CPU
 * chain first.
 */
@Mixin(value = ChainConveyorRenderer.class, remap = false)
public abstract class ChainConveyorRendererGpuSkipMixin {

    @Inject(method = "renderChains(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipChainsOnGpu(ChainConveyorBlockEntity be, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Marked before any check, so the hook counts as reached even for conveyors that fall back
        // to CPU drawing.
        ChainGpuVisual.HOOK.markLive();
        // An entity without the holder interface keeps the CPU path untouched.
        if (!(be instanceof ChainGpuHolder holder)) return;
        ChainGpuVisual visual = holder.createTickController$gpuChains();
        // A null visual, or a level where visualization is unsupported, leaves the CPU chains
        // drawing, so chains are not lost when the GPU path is unavailable.
        if (visual != null && VisualizationManager.supportsVisualization(be.getLevel())) {
            // The due() throttle limits how often selfCheck runs. Whether it runs never changes
            // the cancel that follows.
            if (TickControllerClientConfig.flywheelGpuDebug && GpuSelfCheck.CHAINS.due()) {
                visual.selfCheck();
            }
            ci.cancel();
        }
    }
}
