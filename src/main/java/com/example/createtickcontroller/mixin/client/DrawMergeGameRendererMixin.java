/*
 * Runs after GameRenderer reloads or shuts down its shaders, so cached render-type data, which
 * holds shader references, is dropped before a later draw can use it.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.example.createtickcontroller.client.drawmerge.DrawMergeTypes;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Invalidates the cached render-type data and trims {@link DrawMerge}
 * whenever shaders are reloaded or shut down.
 */
@Mixin(GameRenderer.class)
public abstract class DrawMergeGameRendererMixin {

    /**
     * Injecting at RETURN means the shader change has finished when the cache is invalidated;
     * require = 0 lets the game load even if either method is not found.
     */
    @Inject(method = {"reloadShaders", "shutdownShaders"}, at = @At("RETURN"), require = 0)
    private void createTickController$dmShadersChanged(CallbackInfo ci) {
        DrawMergeTypes.invalidate();
        DrawMerge.trim();
    }
}
