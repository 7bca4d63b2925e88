package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;
import com.mojang.blaze3d.platform.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * FBO DEFER barrier rules are in {@link IrisFboDefer}; this routes framebuffer binds through it and raises a barrier
 * before GL calls that depend on the bound framebuffer while a bind is pending.
 */
@Mixin(GlStateManager.class)
public abstract class IrisFboDeferGlStateMixin {

    @Inject(method = "_glBindFramebuffer(II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$fboBind(int target, int fb, CallbackInfo ci) {
        if (IrisFboDefer.onBind(target, fb)) ci.cancel();
    }

    @Inject(method = {"_clear", "_drawElements", "_glDrawPixels", "_readPixels(IIIIIILjava/nio/ByteBuffer;)V",
            "_readPixels(IIIIIIJ)V", "_glBlitFrameBuffer", "_glCopyTexSubImage2D", "_glFramebufferTexture2D",
            "_glFramebufferRenderbuffer", "_glDeleteFramebuffers"}, at = @At("HEAD"), require = 0)
    private static void createTickController$fboBarrier(CallbackInfo ci) {
        if (IrisFboDefer.pending != null) IrisFboDefer.barrier();
    }

    @Inject(method = "_getInteger(I)I", at = @At("HEAD"), require = 0)
    private static void createTickController$fboBarrierQuery(int pname, CallbackInfoReturnable<Integer> ci) {
        if (IrisFboDefer.pending != null) IrisFboDefer.queryBarrier(pname);
    }

    @Inject(method = "glCheckFramebufferStatus", at = @At("HEAD"), require = 0)
    private static void createTickController$fboBarrierStatus(CallbackInfoReturnable<Integer> ci) {
        if (IrisFboDefer.pending != null) IrisFboDefer.barrier();
    }
}
