/*
 * Cancels SawRenderer.renderItems at its head when the saw block entity reports that its items are
 * already drawn on the GPU, so they are not drawn twice. MiscItemSkipHooks.SAW is marked live on
 * every call. Both flywheelItems and flywheelItemsMisc must then be on, and the entity must
 * implement MiscGpuItemsHolder, before its flag can cancel.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SawRenderer.class, remap = false)
public abstract class SawItemsFlwSkipMixin {

    /**
 * 锯上物品已由 GPU 渲染时，跳过 CPU 侧的 renderItems。
 */
    @Inject(
            method = "renderItems(Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipItemsWhenOnGpu(SawBlockEntity be, float partialTicks,
 PoseStack ms,
                                                         MultiBufferSource buffer, int light,
                                                         int overlay,
                                                         CallbackInfo ci) {
        MiscItemSkipHooks.SAW.markLive();
        // Both switches must be true; turning off either one restores CPU rendering of saw items.
        if (!TickControllerClientConfig.flywheelItems
                || !TickControllerClientConfig.flywheelItemsMisc) return;
        // Entities that do not carry the holder interface fall through to the normal render.
        if (!(be instanceof MiscGpuItemsHolder h)) return;
        if (h.createTickController$miscGpuItems()) ci.cancel();
    }
}
