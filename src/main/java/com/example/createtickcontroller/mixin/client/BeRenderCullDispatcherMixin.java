/*
 * Cancels BlockEntityRenderDispatcher.render at its head whenever BeRenderCull reports the block
 * entity as culled. Nothing in render runs for that entity, so a culled block entity costs only
 * the cull test.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeRenderCull;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The head of {@code BlockEntityRenderDispatcher.render}: a block entity {@link BeRenderCull}
 * culls (beyond its distance or behind the camera) is not rendered. The dispatcher is passed as
 * the renderer, for Sable's camera override.
 */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BeRenderCullDispatcherMixin {

    /**
     * Targets the four-argument render overload. It must be cancellable for ci.cancel to skip the
     * method.
     */
    @Inject(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$cullAtDispatcher(BlockEntity be, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, CallbackInfo ci) {
        BlockEntityRenderDispatcher self = (BlockEntityRenderDispatcher) (Object) this;
        // The dispatcher itself and its current camera field are handed to the cull test. When the
        // test answers true, render returns before doing any work.
        if (BeRenderCull.cullAtDispatcher(be, self, self.camera)) ci.cancel();
    }
}
