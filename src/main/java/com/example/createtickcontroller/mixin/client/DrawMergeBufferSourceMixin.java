/*
 * Three hooks act only on the one BufferSource stored in DrawMerge.source. The draw inside
 * endBatch(type, builder) is offered to DrawMerge.record while the window is open. Explicit
 * endBatch and endLastBatch calls report a barrier once they return, but only while DrawMerge is
 * armed. The endBatch that getBuffer makes internally is wrapped so recordCall is set during it,
 * which keeps its return from counting as a barrier.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Feeds the world buffer source's batches to {@link DrawMerge}: inside the merge window each
 * batch's mesh is offered to {@code record} instead of being drawn, and an explicit end of a
 * batch is a barrier. The end getBuffer makes on a type switch is not one: it runs with
 * {@link DrawMerge#recordCall} set, as StatueBake's own type switch does.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class DrawMergeBufferSourceMixin {

    @WrapOperation(method = "endBatch(Lnet/minecraft/client/renderer/RenderType;Lcom/mojang/blaze3d/vertex/BufferBuilder;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"),
            require = 0)
    private void createTickController$dmRecord(RenderType type, MeshData mesh, Operation<Void> original) {
        // A recorded mesh is copied and closed by DrawMerge, which draws it later.
        if (DrawMerge.window && (Object) this == DrawMerge.source && DrawMerge.record(type, mesh)) return;
        // Reached outside the window, on any other buffer source, or when record declines the
        // mesh. The mesh is then drawn at once, as vanilla does.
        original.call(type, mesh);
    }

    /**
     * Wraps only the endBatch that getBuffer calls when it switches render type, so the barrier
     * hooks below see recordCall set and stay quiet for it.
     */
    @WrapOperation(method = "getBuffer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;endBatch(Lnet/minecraft/client/renderer/RenderType;)V"),
            require = 0)
    private void createTickController$dmTypeSwitch(MultiBufferSource.BufferSource self, RenderType type, Operation<Void> original) {
        // The prior value is saved rather than assumed false. A type switch inside an outer record
        // call therefore leaves recordCall true afterward.
        boolean outerRecordCall = DrawMerge.recordCall;
        DrawMerge.recordCall = true;
        try {
            original.call(self, type);
        } finally {
            // finally restores the flag even if the end throws, so later explicit ends are not
            // mistaken for type switches.
            DrawMerge.recordCall = outerRecordCall;
        }
    }

    @Inject(method = "endLastBatch", at = @At("RETURN"), require = 0)
    private void createTickController$dmEndLastDone(CallbackInfo ci) {
        // All three checks must pass: DrawMerge is armed, this end is not inside a recordCall, and
        // this is the tracked source. Other buffer sources never cause barriers.
        if (DrawMerge.armed && !DrawMerge.recordCall && (Object) this == DrawMerge.source) {
            DrawMerge.barrier("BufferSource.endLastBatch");
        }
    }

    /**
     * Covers both the flush-all and the per-type endBatch overloads. Injecting at RETURN makes the
     * barrier follow the flush it stands for.
     */
    @Inject(method = {"endBatch()V", "endBatch(Lnet/minecraft/client/renderer/RenderType;)V"}, at = @At("RETURN"), require = 0)
    private void createTickController$dmBarrierEndBatch(CallbackInfo ci) {
        if (DrawMerge.armed && !DrawMerge.recordCall && (Object) this == DrawMerge.source) {
            DrawMerge.barrier("BufferSource.endBatch");
        }
    }
}
