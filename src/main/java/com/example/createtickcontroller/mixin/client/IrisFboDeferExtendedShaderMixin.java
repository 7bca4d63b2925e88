package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets {@link IrisFboDefer} defer the RenderTarget bind (without viewport) done in ExtendedShader.clear().
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class IrisFboDeferExtendedShaderMixin {

    @WrapOperation(
            method = "clear()V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/pipeline/RenderTarget;bindWrite(Z)V"),
            require = 0)
    private void createTickController$deferMainBind(RenderTarget fb, boolean setViewport, Operation<Void> original) {
        if (!setViewport && IrisFboDefer.deferMainBind(fb)) return;
        original.call(fb, setViewport);
    }
}
