package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.FlushByteBufferBuilderDuck;
import com.example.createtickcontroller.client.irisbatch.FlushSweep;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bumps {@link FlushSweep#ALLOC_GEN} on every construction, resize AND close of any ByteBufferBuilder, and exposes
 * its result count.
 */
@Mixin(ByteBufferBuilder.class)
public abstract class IrisFlushByteBufferBuilderMixin implements FlushByteBufferBuilderDuck {

    @Shadow private int resultCount;

    @Inject(method = "<init>", at = @At("RETURN"), require = 0)
    private void createTickController$flushGenInit(int capacity, CallbackInfo ci) {
        FlushSweep.ALLOC_GEN.incrementAndGet();
    }

    @Inject(method = "resize", at = @At("HEAD"), require = 0)
    private void createTickController$flushGenResize(int newSize, CallbackInfo ci) {
        FlushSweep.ALLOC_GEN.incrementAndGet();
    }

    @Inject(method = "close", at = @At("HEAD"), require = 0)
    private void createTickController$flushGenClose(CallbackInfo ci) {
        FlushSweep.ALLOC_GEN.incrementAndGet();
    }

    @Override
    public int createTickController$flushResultCount() { return resultCount; }
}
