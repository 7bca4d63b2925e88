/*
 * Decides once per packager render, at the head of renderSafe, whether the box item is drawn on
 * the GPU, and stores the answer in an instance field. Both renderStatic overloads inside
 * renderSafe are wrapped with a condition that reads the field and drops the call when the box is
 * on the GPU. The field is set and read within the same renderSafe call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the packager's (and repackager's) box draw, its {@code renderStatic} call, while the box
 * is on the GPU; hatch, tray and filter slots are untouched. Both item-render overloads are
 * wrapped, whichever the renderer calls.
 */
@Mixin(targets = "com.simibubi.create.content.logistics.packager.PackagerRenderer", remap = false)
public abstract class PackagerRendererFlwSkipMixin {

    /**
     * One descriptor for all three injectors keeps the head gate and the wrapped calls on the same
     * overload.
     */
    private static final String RENDER_SAFE = "renderSafe(Lcom/simibubi/create/content/logistics/packager/PackagerBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    /** Decided at the head of each renderSafe; renderers run on the render thread only. */
    @Unique private boolean createTickController$boxOnGpu;

    @Inject(method = RENDER_SAFE, at = @At("HEAD"), require = 0)
    private void createTickController$gate(PackagerBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Recomputed on every call, so one block entity's verdict never carries into the next.
        // Both config flags and the holder's miscGpuItems must be true.
        createTickController$boxOnGpu = TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc
                && be instanceof MiscGpuItemsHolder h && h.createTickController$miscGpuItems();
    }

    /**
     * A condition that returns false suppresses this renderStatic call; every call of this
     * overload inside renderSafe goes through the same gate.
     */
    @WrapWithCondition(method = RENDER_SAFE,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic("
                    + "Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemDisplayContext;ZLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/level/Level;III)V"),
            require = 0)
    private boolean createTickController$skipBoxOnGpu(ItemRenderer renderer, LivingEntity entity, ItemStack stack,
            ItemDisplayContext context, boolean leftHand, PoseStack ms, MultiBufferSource buffer, Level level,
            int light, int overlay, int seed) {
        // Marked live whenever the call is reached, whether or not it is dropped.
        MiscItemSkipHooks.PACKAGER.markLive();
        // Returning true lets the draw run. With the box on the GPU this returns false and the
        // draw is skipped.
        return !createTickController$boxOnGpu;
    }

    /**
     * Same gate for the overload without an entity argument, so whichever one renderSafe calls is
     * covered.
     */
    @WrapWithCondition(method = RENDER_SAFE,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderStatic("
                    + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemDisplayContext;II"
                    + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;"
                    + "Lnet/minecraft/world/level/Level;I)V"),
            require = 0)
    private boolean createTickController$skipBoxOnGpuNoEntity(ItemRenderer renderer, ItemStack stack,
            ItemDisplayContext context, int light, int overlay, PoseStack ms, MultiBufferSource buffer, Level level,
            int seed) {
        // Marked and gated exactly as in the entity overload above.
        MiscItemSkipHooks.PACKAGER.markLive();
        return !createTickController$boxOnGpu;
    }
}
