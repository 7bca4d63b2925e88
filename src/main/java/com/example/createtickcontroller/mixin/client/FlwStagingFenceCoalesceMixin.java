/*
 * Coalesces Flywheel staging-buffer flushes. For up to interval − 1 non-empty flushes in a row, it
 * flushes the used region, dispatches the compute copies, resets the transfer list, moves start to
 * pos, and cancels the original flush. The next flush, or any flush where usedCapacity has reached
 * 1 MiB, resets the counter and runs the original. An interval of 1 or less resets the counter and
 * runs the original every time.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FpsMiscSwitches;

import dev.engine_room.flywheel.backend.engine.indirect.TransferList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Flywheel {@code backend.engine.indirect.StagingBuffer.flush} 的 fence 合并：
 * 连续 N-1 次 flush 只刷已用区域并派发计算拷贝、重置传输列表，不走原版 flush；
 * 第 N 次或已用容量达到 1MiB 时放行原版。N ≤ 1 时完全走原版。
 */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.backend.engine.indirect.StagingBuffer", remap = false)
public abstract class FlwStagingFenceCoalesceMixin {

    /**
     * 1 << 20 bytes, which is 1 MiB of used capacity.
     */
    @Unique
    private static final long CTC$MAX_UNFENCED_BYTES = 1 << 20;

    @Shadow
    @Final
    private TransferList transfers;

    @Shadow
    private long start;

    @Shadow
    private long pos;

    @Shadow
    private long usedCapacity;

    /**
     * Number of consecutive flushes handled here since the last original flush.
     */
    @Unique
    private int ctc$unfencedFlushes;

    /**
     * Shadow stub: the target's own method runs in its place, so the body is never executed.
     */
    @Shadow
    private void flushUsedRegion() {
        throw new AssertionError();
    }

    @Shadow
    private void dispatchComputeCopies() {
        throw new AssertionError();
    }

    @Inject(method = "flush()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctc$coalesceFence(CallbackInfo ci) {
        int interval = FpsMiscSwitches.flwStagingFenceInterval;
        if (interval <= 1) {
            ctc$unfencedFlushes = 0;
            return;
        }
        // An empty transfer list runs the original flush and leaves the counter unchanged.
        if (this.transfers.isEmpty()) {
            return;
        }
        // Example with interval 3: flushes 1 and 2 are taken here (counter 1, then 2). Flush 3
        // sees 2 + 1 = 3, not below 3, so it resets the counter and runs the original.
        if (ctc$unfencedFlushes + 1 < interval && this.usedCapacity < CTC$MAX_UNFENCED_BYTES) {
            ctc$unfencedFlushes++;
            this.flushUsedRegion();
            this.dispatchComputeCopies();
            this.transfers.reset();
            // start moves to pos so the next flush begins after the region already sent.
            this.start = this.pos;
            ci.cancel();
        } else {
            ctc$unfencedFlushes = 0;
        }
    }
}
