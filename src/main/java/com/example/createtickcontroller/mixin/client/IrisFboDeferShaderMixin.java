package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;

import net.minecraft.client.renderer.ShaderInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises {@link IrisFboDefer#applyBarrier()} before ShaderInstance.apply while a framebuffer bind is pending.
 * Outside an open deferral window this costs only the {@code pending != null} field read.
 */
@Mixin(ShaderInstance.class)
public abstract class IrisFboDeferShaderMixin {

    @Inject(method = "apply", at = @At("HEAD"), require = 0)
    private void createTickController$fboApply(CallbackInfo ci) {
        if (IrisFboDefer.pending != null) IrisFboDefer.applyBarrier();
    }
}
