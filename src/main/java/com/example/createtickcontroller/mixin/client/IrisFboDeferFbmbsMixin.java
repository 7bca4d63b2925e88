package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisFboDefer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * FBO DEFER: runs FullyBufferedMultiBufferSource.endBatch() inside a deferral window and wraps each render type's
 * setup, draw and clear in {@link IrisFboDefer#enterType}/{@link IrisFboDefer#exitType}.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource", remap = false)
public abstract class IrisFboDeferFbmbsMixin {

    @WrapMethod(method = "endBatch()V", require = 0)
    private void createTickController$fboWindow(Operation<Void> original) {
        IrisFboDefer.beginBatch();
        try {
            original.call();
        } finally {
            IrisFboDefer.endBatch();
        }
    }

    @WrapOperation(
            method = "endBatch()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;setupRenderState()V"),
            require = 0)
    private void createTickController$wrapSetupFbo(RenderType type, Operation<Void> original) {
        if (!IrisFboDefer.enterType(type)) { original.call(type); return; }
        try { original.call(type); } finally { IrisFboDefer.exitType(); }
    }

    @WrapOperation(
            method = "endBatch()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
            require = 0)
    private void createTickController$flushMergeDrawFbo(RenderType type, MeshData mesh,
                                                        Operation<Void> original) {
        if (!IrisFboDefer.enterType(type)) { original.call(type, mesh); return; }
        try { original.call(type, mesh); } finally { IrisFboDefer.exitType(); }
    }

    @WrapOperation(
            method = "endBatch()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V"),
            require = 0)
    private void createTickController$wrapClearFbo(RenderType type, Operation<Void> original) {
        if (!IrisFboDefer.enterType(type)) { original.call(type); return; }
        try { original.call(type); } finally { IrisFboDefer.exitType(); }
    }
}
