/*
 * Cancels Create's belt item rendering at its start when the belt's items are drawn by a GPU path,
 * so they are not drawn twice. The choice is made per belt and per frame from two client config
 * switches and the block entity's own report through the FlwGpuItemsHolder interface mixed into
 * it. A belt whose entity lacks that interface always keeps the CPU item draw.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwCpuSkipHook;
import com.example.createtickcontroller.client.flw.FlwGpuItemsHolder;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the CPU belt items while this belt's items are drawn on the GPU. */
@Mixin(targets = "com.simibubi.create.content.kinetics.belt.BeltRenderer", remap = false)
public abstract class BeltRendererFlwSkipMixin {

    /**
     * Targets renderItems by its full descriptor. With require = 0, a descriptor that does not
     * match leaves belts drawing their items as usual instead of failing the mixin.
     */
    @Inject(method = "renderItems(Lcom/simibubi/create/content/kinetics/belt/BeltBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipItemsWhenOnGpu(BeltBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Marked before any check, so the hook shows as live even when nothing is skipped.
        FlwCpuSkipHook.BELT.markLive();
        // All four conditions must hold, checked in order. Turning off either config switch
        // restores the CPU draw even for belts that still report GPU items.
        if (TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsBelt
                && be instanceof FlwGpuItemsHolder holder
                && holder.createTickController$gpuItems()) {
            ci.cancel();
        }
    }
}
