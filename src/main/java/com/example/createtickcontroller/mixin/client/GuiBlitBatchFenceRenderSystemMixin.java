/*
 * Calls GuiBlitBatch.fence at the head of RenderSystem's shader, shader texture, model-view and
 * projection matrix setters, so fence runs before the active shader, bound texture or matrices
 * change. Like the GlStateManager hooks, each one is optional through require = 0.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.GuiBlitBatch;
import com.mojang.blaze3d.systems.RenderSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderSystem.class)
public abstract class GuiBlitBatchFenceRenderSystemMixin {
    @Inject(method = "setShader", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceShader(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    /**
     * Both _setShaderTexture overloads are named by full descriptor, one taking a ResourceLocation
     * and one an integer texture id, so each hook binds to exactly one overload.
     */
    @Inject(method = "_setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceTextureLocation(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "_setShaderTexture(II)V", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceTextureId(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "applyModelViewMatrix", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceModelView(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "setProjectionMatrix", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceProjection(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }

    @Inject(method = "restoreProjectionMatrix", at = @At("HEAD"), require = 0)
    private static void createTickController$fenceRestoreProjection(CallbackInfo ci) {
        GuiBlitBatch.fence();
    }
}
