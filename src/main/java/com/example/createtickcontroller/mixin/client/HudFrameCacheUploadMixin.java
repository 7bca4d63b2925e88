/*
 * Passes each MeshData given to BufferUploader.draw or drawWithShader to
 * FtbMinimapFrameCache.track while its capturing flag is set. The hook sits at HEAD, so track
 * receives the mesh before the upload and draw run.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapFrameCache;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 캡처 플래그가 켜져 있을 때만 업로드되는 메쉬를 FtbMinimapFrameCache.track 에 넘긴다.
 */
@Mixin(BufferUploader.class)
public abstract class HudFrameCacheUploadMixin {
    @Inject(method = "drawWithShader", at = @At("HEAD"), require = 0)
    private static void createTickController$trackDrawWithShader(MeshData meshData, CallbackInfo ci) {
        // The flag is read on every upload. Outside a capture, the added cost per draw is one
        // static field read and a branch.
        if (FtbMinimapFrameCache.capturing) {
            FtbMinimapFrameCache.track(meshData);
        }
    }

    @Inject(method = "draw", at = @At("HEAD"), require = 0)
    private static void createTickController$trackDraw(MeshData meshData, CallbackInfo ci) {
        if (FtbMinimapFrameCache.capturing) {
            FtbMinimapFrameCache.track(meshData);
        }
    }
}
