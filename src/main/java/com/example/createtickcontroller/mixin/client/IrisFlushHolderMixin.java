package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.FlushByteBufferBuilderDuck;
import com.example.createtickcontroller.client.irisbatch.FlushHolderDuck;
import com.example.createtickcontroller.client.irisbatch.FlushSweep;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** ByteBufferBuilderHolder: gives lastUse a reader the sweep mixin can prefilter on, plus a
 *  per-frame stamp, deleteOrClear and the builder's result count. */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.ByteBufferBuilderHolder", remap = false)
public abstract class IrisFlushHolderMixin implements FlushHolderDuck {
    /**
     * Exposed through flushLastUse so the sweep can keep its lower bound without walking every
     * holder.
     */
    @Shadow(remap = false) private long lastUse;
    @Shadow(remap = false) public abstract boolean deleteOrClear(int clearTime);
    @Shadow(remap = false) @Final private ByteBufferBuilder builder;

    /**
     * The hand-off only works if wasUsed runs before getBuffer returns. Otherwise lastHolder is
     * null when the getBuffer hook reads it, and the holder is not collected.
     */
    @Inject(method = "wasUsed", at = @At("HEAD"), require = 0)
    private void createTickController$flushWasUsed(CallbackInfo ci) {
        // The SegmentedBufferBuilder.getBuffer mixin reads this to collect the holders touched in
        //   the frame, so the end-of-frame sweep can prefilter on lastUse instead of walking every
        //   holder.
        FlushSweep.lastHolder = this;
    }

    /**
     * Starts at 0, below the sweep's first epoch of 1, so each holder is collected on its first
     * touch.
     */
    @Unique private int createTickController$stamp;

    @Override public long createTickController$flushLastUse() { return lastUse; }
    @Override public int createTickController$flushStamp() { return createTickController$stamp; }
    @Override public void createTickController$flushSetStamp(int stamp) { createTickController$stamp = stamp; }
    @Override public boolean createTickController$flushDeleteOrClear(int clearTime) { return deleteOrClear(clearTime); }
    /**
     * The cast needs the builder's class to implement FlushByteBufferBuilderDuck. Otherwise this throws
     * ClassCastException.
     */
    @Override public int createTickController$flushResultCount() {
        return ((FlushByteBufferBuilderDuck) builder).createTickController$flushResultCount();
    }
}
