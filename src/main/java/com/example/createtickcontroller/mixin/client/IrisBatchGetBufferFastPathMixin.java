/*
 * Caches the last buffer returned by Iris's FullyBufferedMultiBufferSource.getBuffer, so
 * back-to-back requests for the same RenderType return it without running the original lookup. On
 * a miss the type is marked pending at HEAD. Any holder whose wasUsed runs during the original is
 * captured through IrisHolderDuck.Last, and the RETURN hook stores type, buffer and holder
 * together. Groups, wrapping functions, flushes and the switches all bypass or clear the cache.
 * @Pseudo lets this load when Iris is absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches;
import com.example.createtickcontroller.client.irisbatch.IrisHolderDuck;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.example.createtickcontroller.client.statue.StatueBake;
import com.example.createtickcontroller.client.statue.StatueReplay;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource",
        remap = false, priority = 2000)
public abstract class IrisBatchGetBufferFastPathMixin {
    /**
     * Type of the cached buffer. Null means there is no usable cache, and it is the one field
     * every bypass path clears.
     */
    @Unique
    private RenderType createTickController$lastType;
    /**
     * Buffer that getBuffer returned for lastType. It is reused as is on a hit.
     */
    @Unique
    private VertexConsumer createTickController$lastBuffer;
    /**
     * Holder that recorded a use during the lookup that produced lastBuffer. A hit calls wasUsed
     * on it again.
     */
    @Unique
    private IrisHolderDuck createTickController$lastHolder;
    /**
     * Type handed from the HEAD hook to the RETURN hook of the same missed call. It is null when
     * that call must not be cached.
     */
    @Unique
    private RenderType createTickController$pendingType;
    /**
     * True between startGroup or maybeStartGroup and endGroup. While it is set, every request
     * takes the original path.
     */
    @Unique
    private boolean createTickController$inGroup;
    /**
     * Nesting count of pushed wrapping functions. Any nonzero value disables both hits and
     * caching.
     */
    @Unique
    private int createTickController$wrapDepth;

    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$fastPath(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        // During a statue bake, a non-null sink from StatueBake.redirect replaces the whole
        // lookup. Otherwise StatueReplay is told a world getBuffer is starting.
        if (StatueBake.capturing) {
            VertexConsumer sink = StatueBake.redirect((Object) this, renderType);
            if (sink != null) { cir.setReturnValue(sink); return; }
            StatueReplay.worldGetBufferHead((Object) this);
        }
        RenderType last = createTickController$lastType;
        // Example: after getBuffer(A) has been cached, getBuffer(A) hits. getBuffer(B), or
        // getBuffer(A) inside a group or a wrap, falls through to the original.
        if (renderType != last || last == null || createTickController$inGroup
                || createTickController$wrapDepth != 0 || !IrisBatchSwitches.sameTypeFastPath) {
            createTickController$lastType = null;
            // A type is made pending only if it is non-null, no wrap is active, the switch is on,
            // and its mode is not TRIANGLE_STRIP. Strip types are therefore never cached.
            createTickController$pendingType = renderType != null && createTickController$wrapDepth == 0
                    && IrisBatchSwitches.sameTypeFastPath
                    && renderType.mode() != VertexFormat.Mode.TRIANGLE_STRIP
                    ? renderType : null;
            // Clearing before the original runs ensures that the holder read at RETURN can only
            // come from a wasUsed made during this lookup.
            IrisHolderDuck.Last.holder = null;
            return;
        }

        // 같은 타입이 연속으로 요청되면 지난 버퍼를 그대로 돌려준다
        createTickController$lastHolder.createTickController$wasUsed();
        // Reports the reused buffer to StatueReplay, just as the RETURN hook reports a buffer from
        // the original path.
        if (StatueBake.capturing) StatueReplay.worldGetBufferReturn((Object) this, renderType, createTickController$lastBuffer);
        // The immediate-sense signal to BeReplay is sent only on this cached path.
        if (BeReplay.capturing && !BeReplay.forwarding) BeReplay.sense(BeReplay.SENSE_IMMEDIATE);
        cir.setReturnValue(createTickController$lastBuffer);
    }

    @Inject(method = "getBuffer", at = @At("RETURN"), require = 0)
    private void createTickController$record(RenderType renderType, CallbackInfoReturnable<VertexConsumer> cir) {
        // Runs only when the original body ran. A HEAD cancel returns before this injection point.
        if (StatueBake.capturing) StatueReplay.worldGetBufferReturn((Object) this, renderType, cir.getReturnValue());
        RenderType pending = createTickController$pendingType;
        IrisHolderDuck holder = IrisHolderDuck.Last.holder;
        createTickController$pendingType = null;
        // Both handoff values are cleared before any check, so a rejected attempt leaves nothing
        // behind for the next call.
        IrisHolderDuck.Last.holder = null;
        VertexConsumer buffer = cir.getReturnValue();
        // If any piece is missing, or fastPathReady is false, nothing is cached and the next
        // request for the type takes the original path again.
        if (pending == null || holder == null || buffer == null || !IrisBatchSwitches.fastPathReady()) return;
        createTickController$lastType = pending;
        createTickController$lastBuffer = buffer;
        createTickController$lastHolder = holder;
    }

    @Inject(method = {"readyUp", "endBatch()V", "endBatchWithType", "freeAndDeleteBuffer", "weAreOutOfMemory"},
            at = @At("HEAD"), require = 0)
    private void createTickController$invalidate(CallbackInfo ci) {
        // Flushes and buffer teardown drop the cached triple, so a buffer cannot be handed out
        // across a batch end or a free. pendingType is left alone, since the RETURN hook always
        // consumes it.
        if (StatueBake.capturing) StatueReplay.worldFlush((Object) this);
        createTickController$lastType = null;
        createTickController$lastBuffer = null;
        createTickController$lastHolder = null;
    }

    @Inject(method = "startGroup", at = @At("RETURN"), require = 0)
    private void createTickController$groupStarted(CallbackInfo ci) {
        createTickController$inGroup = true;
    }

    @Inject(method = "maybeStartGroup", at = @At("RETURN"), require = 0)
    private void createTickController$groupMaybeStarted(CallbackInfoReturnable<Boolean> cir) {
        createTickController$inGroup = true;
    }

    @Inject(method = "endGroup", at = @At("RETURN"), require = 0)
    private void createTickController$groupEnded(CallbackInfo ci) {
        createTickController$inGroup = false;
    }

    @Inject(method = "pushWrappingFunction", at = @At("RETURN"), require = 0)
    private void createTickController$wrapPushed(CallbackInfo ci) {
        // Pushing a wrap clears lastType, so the next request cannot reuse a buffer obtained under
        // different wrapping.
        createTickController$wrapDepth++;
        createTickController$lastType = null;
    }

    @Inject(method = "popWrappingFunction", at = @At("RETURN"), require = 0)
    private void createTickController$wrapPopped(CallbackInfo ci) {
        // The count does not go below zero, so an unmatched pop cannot leave the depth negative
        // and block caching for good.
        if (createTickController$wrapDepth > 0) createTickController$wrapDepth--;
        createTickController$lastType = null;
    }
}
