package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.fluids.drain.ItemDrainBlockEntity;
import com.simibubi.create.content.fluids.drain.ItemDrainRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@code ItemDrainRenderer}'s CPU {@code renderItem} pass while the drain's items are on the
 * GPU, gated by the {@code flywheelItems} and {@code flywheelItemsMisc} flags. Every call marks the
 * {@code ITEM_DRAIN} skip hook live, whether or not the render is skipped.
 */
@Mixin(value = ItemDrainRenderer.class, remap = false)
public abstract class ItemDrainRendererFlwSkipMixin {
    @Inject(method = "renderItem(Lcom/simibubi/create/content/fluids/drain/ItemDrainBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipItemsWhenOnGpu(ItemDrainBlockEntity be, float partialTicks, PoseStack ms,
                                                         MultiBufferSource buffer, int light, int overlay,
                                                         CallbackInfo ci) {
        // Marked before any check, so the hook shows as live even when the flags are off or
        // nothing is skipped.
        MiscItemSkipHooks.ITEM_DRAIN.markLive();
        // All four conditions must hold. A block entity that doesn't implement MiscGpuItemsHolder
        // always renders on the CPU.
        if (TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc
                && be instanceof MiscGpuItemsHolder h
                && h.createTickController$miscGpuItems()) {
            ci.cancel();
        }
    }
}
