/*
 * Routes the render-state setup and clear calls in Iris's batched-entity buffer flushes through
 * ShardTransitions. Both endBatch() and endBatchWithType open with begin and close with flush. In
 * between, every setupRenderState and clearRenderState call goes to ShardTransitions with the
 * original operation and a tag naming which flush it came from. The original is passed along
 * rather than called here, so ShardTransitions decides whether and when each state change runs.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.ShardTransitions;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FullyBufferedMultiBufferSource flushes: each render type's setup and clear go through
 * {@link ShardTransitions}, which diffs the shards of consecutive types. IrisBatchChecks confirms
 * the shape (reset, setup, draw, clear, flush, once each and in that order) in both methods.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource", remap = false)
public abstract class IrisBatchStateTransitionMixin {

    /**
     * One injector covers both flush methods, so each flush starts fresh tracking before its first
     * render type is set up.
     */
    @Inject(method = {"endBatch()V", "endBatchWithType"}, at = @At("HEAD"), require = 0)
    private void createTickController$resetPending(CallbackInfo ci) {
        ShardTransitions.begin();
    }

    @WrapOperation(method = "endBatch()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;setupRenderState()V"), require = 0)
    private void createTickController$wrapSetupEndBatch(RenderType type, Operation<Void> original) {
        // END_BATCH tags calls from the full flush so ShardTransitions can tell them from the
        // per-type flush.
        ShardTransitions.setup(type, original, ShardTransitions.END_BATCH);
    }

    @WrapOperation(method = "endBatchWithType",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;setupRenderState()V"), require = 0)
    private void createTickController$wrapSetupWithType(RenderType type, Operation<Void> original) {
        // END_BATCH_WITH_TYPE tags the single-type flush path.
        ShardTransitions.setup(type, original, ShardTransitions.END_BATCH_WITH_TYPE);
    }

    @WrapOperation(method = "endBatch()V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V"), require = 0)
    private void createTickController$wrapClearEndBatch(RenderType type, Operation<Void> original) {
        // Clear calls carry the same tags as setup calls, so a setup and its clear are paired
        // under one flush kind.
        ShardTransitions.clear(type, original, ShardTransitions.END_BATCH);
    }

    @WrapOperation(method = "endBatchWithType",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/RenderType;clearRenderState()V"), require = 0)
    private void createTickController$wrapClearWithType(RenderType type, Operation<Void> original) {
        ShardTransitions.clear(type, original, ShardTransitions.END_BATCH_WITH_TYPE);
    }

    @Inject(method = {"endBatch()V", "endBatchWithType"}, at = @At("TAIL"), require = 0)
    private void createTickController$flushPending(CallbackInfo ci) {
        // flush at the tail handles whatever transition is still pending after the last render
        // type. It runs only when the method completes normally.
        ShardTransitions.flush();
    }
}
