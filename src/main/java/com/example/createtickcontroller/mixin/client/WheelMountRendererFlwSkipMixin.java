package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * tracks: skips the wheel mount's tire draw, its {@code renderStatic} call, while the tire is on
 * the GPU. Both item-render overloads are wrapped, whichever the renderer calls.
 */
@Pseudo
@Mixin(targets = "dev.qwxon.tracks.content.blocks.wheel_mount.AdjustableWheelMountRenderer", remap = false)
public abstract class WheelMountRendererFlwSkipMixin {

    /** Decided at the head of each renderSafe; renderers run on the render thread only. */
    @Unique private boolean createTickController$tireOnGpu;

    @Inject(method = "renderSafe", at = @At("HEAD"), require = 0)
    private void createTickController$gate(@Coerce BlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        createTickController$tireOnGpu = TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc
                && be instanceof MiscGpuItemsHolder h && h.createTickController$miscGpuItems();
    }

    @WrapWithCondition(method = "renderSafe",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic("
                    + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;II"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "Lnet/minecraft/world/level/Level;I)V"),
            require = 0)
    private boolean createTickController$skipTireOnGpu(ItemRenderer renderer, ItemStack stack,
            ItemDisplayContext context, int light, int overlay, PoseStack ms, MultiBufferSource buffer, Level level,
            int seed) {
        MiscItemSkipHooks.WHEEL_MOUNT.markLive();
        return !createTickController$tireOnGpu;
    }

    @WrapWithCondition(method = "renderSafe",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic("
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V"),
            require = 0)
    private boolean createTickController$skipTireOnGpuWithEntity(ItemRenderer renderer, LivingEntity entity,
            ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack ms, MultiBufferSource buffer,
            Level level, int light, int overlay, int seed) {
        MiscItemSkipHooks.WHEEL_MOUNT.markLive();
        return !createTickController$tireOnGpu;
    }
}
