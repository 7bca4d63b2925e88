/*
 * Calls GuiBlitBatch.fence at the head of BufferUploader.draw and drawWithShader, so fence runs
 * before a mesh is drawn through either path. The MeshData parameter is there only to match the
 * target signature and is never read.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferUploader.class)
public abstract class GuiBlitBatchFenceUploadMixin {
    @Inject(method = "drawWithShader", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceDrawWithShader(MeshData meshData, CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "draw", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceDraw(MeshData meshData, CallbackInfo ci) {
        GuiBlitBatch.fence();
    }
}
