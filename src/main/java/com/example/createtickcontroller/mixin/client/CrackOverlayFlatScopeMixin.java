package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.CrackGeometryCache;
import com.example.createtickcontroller.client.CrackOverlayState;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@code BlockRenderDispatcher.renderBreakingTexture} so the breaking-crack
 * emission runs with {@link CrackOverlayState#active} set from the flat crack
 * overlay setting and, on the render thread, inside the
 * {@link CrackGeometryCache} scope with the call's model data. Both are
 * restored afterwards, so nested calls see their outer state again.
 */
@Mixin(BlockRenderDispatcher.class)
public abstract class CrackOverlayFlatScopeMixin {

    @WrapMethod(method = "renderBreakingTexture(Lnet/minecraft/world/level/block/state/BlockState;"
                       + "Lnet/minecraft/core/BlockPos;"
                       + "Lnet/minecraft/world/level/BlockAndTintGetter;"
                       + "Lcom/mojang/blaze3d/vertex/PoseStack;"
                       + "Lcom/mojang/blaze3d/vertex/VertexConsumer;"
                       + "Lnet/neoforged/neoforge/client/model/data/ModelData;)V")
    private void createTickController$flatScope(BlockState state, BlockPos pos,
            BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer,
            ModelData modelData, Operation<Void> original) {
        // Saved before overwriting, so a nested call hands its caller's flag back instead of a
        // fixed value.
        boolean outer = CrackOverlayState.active;
        CrackOverlayState.active = TickControllerClientConfig.flatCrackOverlay;
        // The cache scope is only entered on the render thread.
        boolean onRenderThread = RenderSystem.isOnRenderThread();
        // Outer cache state is read on every thread but written back only on the render thread,
        // matching where it was changed.
        boolean outerScope = CrackGeometryCache.inScope;
        Object outerModelData = CrackGeometryCache.scopeModelData;
        // Off the render thread the cache fields are never touched, so a worker call cannot
        // disturb a render-thread scope.
        if (onRenderThread) {
            CrackGeometryCache.inScope = true;
            CrackGeometryCache.scopeModelData = modelData;
        }
        // The finally block restores both states even if the original call throws, so a failed
        // emission leaves no flag or scope behind for later draws.
        try {
            original.call(state, pos, level, poseStack, consumer, modelData);
        } finally {
            CrackOverlayState.active = outer;
            if (onRenderThread) {
                CrackGeometryCache.inScope = outerScope;
                CrackGeometryCache.scopeModelData = outerModelData;
            }
        }
    }
}
