package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.upscale.Upscaler;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A post chain run inside the level render (entity outlines, Fabulous transparency) leaves the
 * viewport at its window-sized targets; while the world is redirected into the scaled target the
 * viewport is set back to that target's size.
 */
@Mixin(LevelRenderer.class)
public abstract class RenderScaleLevelRendererMixin {

    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/PostChain;process(F)V", shift = At.Shift.AFTER), require = 0)
    private void createTickController$scaleViewport(CallbackInfo ci) {
        Upscaler.restoreWorldViewport();
    }
}
