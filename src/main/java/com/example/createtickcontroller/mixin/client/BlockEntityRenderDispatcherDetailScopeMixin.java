/*
 * Brackets each block entity render done through the dispatcher's setupAndRender with
 * DetailDistanceCull.begin and end. Code running inside that render can therefore look up which
 * block entity is current. begin runs at HEAD and receives the block entity, and end runs at
 * RETURN.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frames the {@link DetailDistanceCull} context around each block entity's
 * render in the dispatcher's {@code setupAndRender}, so renderers can query
 * it for the block entity currently being rendered.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityRenderDispatcherDetailScopeMixin {

    /**
     * The injector is static because setupAndRender is static. Its parameter list mirrors the
     * target's signature, which the injector needs in order to match.
     */
    @Inject(
            method = "setupAndRender",
            at = @At("HEAD"),
            require = 0)
    private static void createTickController$detailScopeBegin(final BlockEntityRenderer<?> renderer,
                                                              final BlockEntity blockEntity,
                                                              final float partialTicks,
                                                              final PoseStack poseStack,
                                                              final MultiBufferSource bufferSource,
                                                              final CallbackInfo ci) {
        // Only the block entity is passed on. The renderer, partial ticks, pose stack and buffers
        // are unused here.
        DetailDistanceCull.begin(blockEntity);
    }

    /**
     * RETURN matches every return instruction, so end runs on each normal exit path of the method.
     */
    @Inject(
            method = "setupAndRender",
            at = @At("RETURN"),
            require = 0)
    private static void createTickController$detailScopeEnd(final BlockEntityRenderer<?> renderer,
                                                            final BlockEntity blockEntity,
                                                            final float partialTicks,
                                                            final PoseStack poseStack,
                                                            final MultiBufferSource bufferSource,
                                                            final CallbackInfo ci) {
        // Closes the context that begin opened for this block entity.
        DetailDistanceCull.end();
    }
}
