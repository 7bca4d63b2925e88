/*
 * While DrawMerge is armed, the start of VertexBuffer.draw and drawWithShader calls
 * DrawMerge.barrier, with the label "VertexBuffer." plus the target method's name.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.mojang.blaze3d.vertex.VertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Close the batch on direct VertexBuffer draws, which bypass the static uploader.
 */
@Mixin(VertexBuffer.class)
public abstract class DrawMergeVertexBufferBarrierMixin {

    /**
     * This handler is an instance method, unlike the uploader one, because these targets are
     * instance methods of VertexBuffer.
     */
    @Inject(method = {"draw", "drawWithShader"}, at = @At("HEAD"), require = 0)
    private void createTickController$dmBarrier(CallbackInfo ci) {
        if (DrawMerge.armed) {
            DrawMerge.barrier("VertexBuffer." + ci.getId());
        }
    }
}
