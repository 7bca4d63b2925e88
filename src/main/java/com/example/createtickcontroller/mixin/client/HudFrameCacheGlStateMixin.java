/*
 * Reports framebuffer binds and blend-equation changes to FtbMinimapFrameCache only while its
 * static capturing flag is set, passing the raw GL arguments. The bind is reported at HEAD, before
 * the new framebuffer is bound. The blend equation is reported at TAIL, after GlStateManager has
 * applied the mode.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMinimapFrameCache;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 캡처 중일 때만 프레임버퍼 바인드와 블렌드 방정식 변경을 FtbMinimapFrameCache 에 알린다.
 * 캡처 플래그가 false 면 분기 하나뿐이다.
 */
@Mixin(GlStateManager.class)
public abstract class HudFrameCacheGlStateMixin {
    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), require = 0)
    private static void createTickController$captureBind(int target, int framebuffer, CallbackInfo ci) {
        if (FtbMinimapFrameCache.capturing) FtbMinimapFrameCache.onBindFramebuffer(target, framebuffer);
    }

    @Inject(method = "_blendEquation", at = @At("TAIL"), require = 0)
    private static void createTickController$captureBlendEquation(int mode, CallbackInfo ci) {
        if (FtbMinimapFrameCache.capturing) FtbMinimapFrameCache.onBlendEquation(mode);
    }
}
