/*
 * Lets the basin renderer skip the item draws of its inventory while those items are drawn on the
 * GPU. A HEAD hook decides once per renderSafe call and stores the answer in a field. A
 * conditional wrap on the first renderItem call site reads that field for every item that site
 * draws. Later renderItem sites and the fluid rendering are not affected.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FlwCpuSkipHook;
import com.example.createtickcontroller.client.flw.FlwGpuItemsHolder;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;
import com.simibubi.create.content.processing.basin.BasinRenderer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the item draws of the basin's inventory loop (the first {@code renderItem} call site)
 * while its items are on the GPU; fluids and output items stay on the CPU.
 */
@Mixin(value = BasinRenderer.class, remap = false)
public abstract class BasinRendererFlwSkipMixin {

    /** Decided at the head of each renderSafe; renderers run on the render thread only. */
    @Unique private boolean createTickController$itemsOnGpu;

    /**
     * The flag is set anew at the start of every renderSafe, so a value from the previously
     * rendered basin never carries over.
     */
    @Inject(method = "renderSafe(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), require = 0)
    private void createTickController$gate(BasinBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Needs both client options on and a block entity that is a FlwGpuItemsHolder reporting
        // true. Short-circuiting means gpuItems is only queried once both options are on.
        createTickController$itemsOnGpu = TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsBasin
                && be instanceof FlwGpuItemsHolder holder
                && holder.createTickController$gpuItems();
    }

    /**
     * ordinal = 0 selects only the first renderItem call in renderSafe; every later call site
     * still draws.
     */
    @WrapWithCondition(method = "renderSafe(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", ordinal = 0, target = "Lcom/simibubi/create/content/processing/basin/BasinRenderer;"
                    + "renderItem(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "IILnet/minecraft/world/item/ItemStack;)V"),
            require = 0)
    private boolean createTickController$skipItemOnGpu(BasinRenderer self,
            PoseStack ms, MultiBufferSource buffer, int light, int overlay, ItemStack stack) {
        // Marked live on every pass through this call site, skipped or not.
        FlwCpuSkipHook.BASIN.markLive();
        // Returning false drops just this one item draw; the code around the call carries on.
        return !createTickController$itemsOnGpu;
    }
}
