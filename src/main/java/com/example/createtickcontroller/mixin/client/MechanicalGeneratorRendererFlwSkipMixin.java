/*
 * Hooks the start of the generator renderer's renderSafe so that each call records the hook as
 * live, and cancels the pass only when the GPU item path owns the items.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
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
 * Marks the cobblestone generator hook live and skips the renderer's own pass
 * while the block entity's items are drawn on the GPU.
 */
@Pseudo
@Mixin(targets = "net.createcobblestone.neoforge.blocks.MechanicalGeneratorRenderer", remap = false)
public abstract class MechanicalGeneratorRendererFlwSkipMixin {

    @Inject(method = "renderSafe(Lnet/createcobblestone/neoforge/blocks/MechanicalGeneratorBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipSidesWhenOnGpu(@Coerce final SmartBlockEntity be,
                                                         final float partialTicks, final PoseStack ms,
                                                         final MultiBufferSource buffer, final int light, final int overlay,
                                                         final CallbackInfo ci) {
        // Called before any check, so the hook is marked live on every renderSafe call, even with
        // the config flags off.
        MiscItemSkipHooks.COBBLE_GENERATOR.markLive();
        // All three must hold: flywheelItems, flywheelItemsMisc, and a holder reporting that its
        // items are on the GPU. If any is false, renderSafe runs in full.
        if (TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc
                && be instanceof MiscGpuItemsHolder h && h.createTickController$miscGpuItems()) {
            // Cancelling skips the whole renderSafe body, not just the side items, so the GPU path
            // has to draw everything this renderer would have drawn.
            ci.cancel();
        }
    }
}
