package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBake;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Clean once when shaders are reloaded or turned off. */
@Mixin(GameRenderer.class)
public abstract class StatueBakeGameRendererMixin {

    /**
     * Runs after the original returns so the new shader state is already in place; require = 0
     * makes a missing target non-fatal.
     */
    @Inject(method = {"reloadShaders", "shutdownShaders"}, at = @At("RETURN"), require = 0)
    private void createTickController$bakeShadersChanged(CallbackInfo ci) {
        StatueBake.onShadersReloaded();
    }
}
