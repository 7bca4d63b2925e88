package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.upscale.Upscaler;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Render scale frame hooks: {@code frameStart}/{@code frameEnd} around {@code GameRenderer.render},
 * {@code beginLevel}/{@code endLevel} around its level render, so the HUD draws on the real target.
 */
@Mixin(GameRenderer.class)
public abstract class RenderScaleGameRendererMixin {

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void createTickController$scaleFrameStart(CallbackInfo ci) {
        Upscaler.frameStart();
    }

    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V"),
            require = 0)
    private void createTickController$scaleBeginLevel(CallbackInfo ci) {
        Upscaler.beginLevel();
    }

    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            shift = At.Shift.AFTER), require = 0)
    private void createTickController$scaleEndLevel(CallbackInfo ci) {
        Upscaler.endLevel();
    }

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void createTickController$scaleFrameEnd(CallbackInfo ci) {
        Upscaler.frameEnd();
    }
}
