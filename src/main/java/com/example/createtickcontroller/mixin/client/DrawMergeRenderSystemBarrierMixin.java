package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Calls into {@link DrawMerge} before the listed {@code RenderSystem} shader
 * and uniform state changes while draw merging is armed. The general setters
 * pass the injector id from the {@code CallbackInfo}; shader texture sets go
 * through {@link DrawMerge#shaderTexture} with their slot.
 */
@Mixin(RenderSystem.class)
public abstract class DrawMergeRenderSystemBarrierMixin {

    /**
     * Shader, uniform, matrix, fog, glint and line-width setters call the barrier before their
     * state changes, the same as the GlStateManager hooks. Both overloads of fog colour and glint
     * alpha are listed by descriptor so neither is missed.
     */
    @Inject(method = {
            "setShader",
            "_setShaderColor",
            "setShaderFogStart",
            "setShaderFogEnd",
            "setShaderFogColor(FFFF)V",
            "setShaderFogColor(FFF)V",
            "setShaderFogShape",
            "setShaderGlintAlpha(D)V",
            "setShaderGlintAlpha(F)V",
            "setShaderLights",
            "setProjectionMatrix",
            "setTextureMatrix",
            "resetTextureMatrix",
            "applyModelViewMatrix",
            "_restoreProjectionMatrix",
            "setShaderGameTime",
            "lineWidth",
    }, at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrier(CallbackInfo ci) {
        if (DrawMerge.armed) {
            DrawMerge.barrier(ci.getId());
        }
    }

    // Both _setShaderTexture overloads, named by descriptor.
    @Inject(method = "_setShaderTexture(ILnet/minecraft/resources/ResourceLocation;)V",
            at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrierTexLoc(int slot,
            ResourceLocation name, CallbackInfo ci) {
        // Texture sets pass their slot, plus a label naming the overload, to shaderTexture instead
        // of calling barrier.
        if (DrawMerge.armed) {
            DrawMerge.shaderTexture(slot, "_setShaderTexture(loc)");
        }
    }

    @Inject(method = "_setShaderTexture(II)V", at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrierTexId(int slot, int texture,
            CallbackInfo ci) {
        if (DrawMerge.armed) {
            DrawMerge.shaderTexture(slot, "_setShaderTexture(id)");
        }
    }

    // Reading a shader texture also seals the current run.
    @Inject(method = "getShaderTexture", at = @At("HEAD"), require = 0)
    private static void createTickController$dmBarrierTexRead(int slot,
            CallbackInfoReturnable<Integer> ci) {
        // Uses a CallbackInfoReturnable because getShaderTexture returns a value. The read itself
        // is never changed, only preceded by the barrier.
        if (DrawMerge.armed) {
            DrawMerge.barrier("getShaderTexture");
        }
    }
}
