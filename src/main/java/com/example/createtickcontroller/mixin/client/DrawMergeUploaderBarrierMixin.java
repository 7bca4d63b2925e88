/*
 * While DrawMerge is armed, the start of BufferUploader.draw and drawWithShader calls
 * DrawMerge.barrier, labelled with the name of the method that was called.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.mojang.blaze3d.vertex.BufferUploader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Close the batch when a buffer enters Minecraft's static uploader.
 */
@Mixin(BufferUploader.class)
public abstract class DrawMergeUploaderBarrierMixin {

    /**
     * The handler is static because it hooks static uploader methods, and Mixin requires the
     * handler to match the target.
     */
    @Inject(method = {"drawWithShader", "draw"}, at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrier(CallbackInfo ci) {
        if (DrawMerge.armed) {
            DrawMerge.barrier("BufferUploader." + ci.getId());
        }
    }
}
