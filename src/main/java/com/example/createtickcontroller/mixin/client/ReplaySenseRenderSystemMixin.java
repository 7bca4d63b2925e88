/*
 * Records a BeReplay sense with SENSE_IMMEDIATE at the start of every RenderSystem.drawElements
 * call made while capturing, so GPU draw calls are noticed during capture.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 通用 GPU drawcall 旁路：捕获期间在 RenderSystem.drawElements 入口记一次 sense。
 */
@Mixin(RenderSystem.class)
public abstract class ReplaySenseRenderSystemMixin {
    @Inject(method = "drawElements", at = @At("HEAD"), require = 0)
    private static void createTickController$senseDraw(int mode, int count, int type, CallbackInfo ci) {
        // Unlike the Iris buffer hook, forwarding is not checked here, so draws issued while
        // forwarding are sensed too.
        if (BeReplay.capturing) {
            BeReplay.sense(BeReplay.SENSE_IMMEDIATE); // sideChannel
        }
    }
}
