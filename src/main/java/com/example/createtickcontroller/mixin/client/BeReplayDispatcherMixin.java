/*
 * Wraps the renderer call inside the dispatcher's setupAndRender. During an active replay frame,
 * BeReplay may take over a block entity's render; when it does not, or no frame is active, the
 * renderer runs as usual with its original arguments.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Each {@code BlockEntityRenderer.render} of the dispatcher goes through {@link BeReplay#handle}
 * while a replay frame is active; a handled render (replayed, captured or timed) is not run again.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BeReplayDispatcherMixin {

    /**
     * The handler is static, and the wrapped call's receiver arrives as the first parameter. The
     * renderer is used as a raw type, so the suppressions cover passing any block entity to it.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @WrapOperation(method = "setupAndRender",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderer;render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V"),
            require = 0)
    private static void createTickController$beReplay(BlockEntityRenderer renderer, BlockEntity be, float partialTick,
                                                      PoseStack poseStack, MultiBufferSource source, int light, int overlay,
                                                      Operation<Void> original) {
        // frameActive is tested first, so handle is never called outside a replay frame. A true
        // result means the render is already done, and the original call is skipped.
        if (BeReplay.frameActive && BeReplay.handle(renderer, be, partialTick, poseStack, source, light, overlay)) return;
        // Reached outside a replay frame or when handle returns false. The renderer is then called
        // with the same arguments, light and overlay included.
        original.call(renderer, be, partialTick, poseStack, source, light, overlay);
    }
}
