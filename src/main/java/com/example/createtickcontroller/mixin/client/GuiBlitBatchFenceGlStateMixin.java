/*
 * Calls GuiBlitBatch.fence at the head of eight GlStateManager calls: framebuffer binds and blits,
 * clears, texture copies, viewport, scissor box, blend equation and polygon mode. Fence therefore
 * runs before each of these GL state changes takes effect. Each injection has require = 0, so a
 * method missing from GlStateManager only drops its own hook. The handlers take only CallbackInfo
 * and never read the GL arguments.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GlStateManager.class)
public abstract class GuiBlitBatchFenceGlStateMixin {
    /**
     * At HEAD the previous framebuffer is still bound when fence runs, so anything fence flushes
     * lands in the target that was active while the batch was collected.
     */
    @Inject(method = "_glBindFramebuffer", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceFramebuffer(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_glBlitFrameBuffer", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceBlitFramebuffer(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_clear", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceClear(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_glCopyTexSubImage2D", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceCopyTex(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_viewport", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceViewport(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_scissorBox", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceScissorBox(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_blendEquation", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceBlendEquation(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_polygonMode", at = @At("HEAD"), require = 0)
    private static void createTickController$fencePolygonMode(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }
}
