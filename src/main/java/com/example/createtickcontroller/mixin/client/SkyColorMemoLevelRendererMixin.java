/*
 * Brackets each LevelRenderer.renderLevel call with SkyColorMemo.beginFrame at its head and
 * SkyColorMemo.endFrame at its return, giving the sky-colour memo a per-frame window.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SkyColorMemo;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class SkyColorMemoLevelRendererMixin {

    @Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
    private void createTickController$skyMemoBegin(final CallbackInfo ci) {
        SkyColorMemo.beginFrame();
    }

    /**
     * An exception thrown inside renderLevel skips this hook, so endFrame runs only on a normal
     * return.
     */
    @Inject(method = "renderLevel", at = @At("RETURN"), require = 0)
    private void createTickController$skyMemoEnd(final CallbackInfo ci) {
        SkyColorMemo.endFrame();
    }
}
