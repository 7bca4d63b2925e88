/*
 * Runs FtbMinimapIconCache.onImmediateDraw at the head of both BufferUploader.draw and
 * drawWithShader, so the icon cache hears about each immediate mesh draw before it happens. With
 * require = 0, a missing target method leaves that hook out instead of failing the game's load.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapIconCache;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferUploader.class)
public abstract class FtbMinimapUploadGuardMixin {
    @Inject(method = "drawWithShader", at = @At("HEAD"), require = 0)
    private static void createTickController$ftbIconGuardDrawWithShader(MeshData meshData, CallbackInfo ci) {
        FtbMinimapIconCache.onImmediateDraw();
    }

    @Inject(method = "draw", at = @At("HEAD"), require = 0)
    private static void createTickController$ftbIconGuardDraw(MeshData meshData, CallbackInfo ci) {
        FtbMinimapIconCache.onImmediateDraw();
    }
}
