/*
 * Brackets both endBatch variants of the Iris fully buffered source with IrisRingUpload.beginFlush
 * and endFlush. This marks a span in which the BufferUploader draw hook may take over draws.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.IrisRingUpload;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** FullyBufferedMultiBufferSource flush: marks the span in which the upload mixin may
 *  ring-upload draws. */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource", remap = false)
public abstract class IrisRingFlushMixin {
    @Inject(method = {"endBatch()V", "endBatchWithType"}, at = @At("HEAD"), require = 0)
    private void createTickController$ringBegin(CallbackInfo ci) {
        IrisRingUpload.beginFlush();
    }

    /**
     * Closes the span on a normal return; IrisRingUploadMixin checks flushActive before taking any
     * draw.
     */
    @Inject(method = {"endBatch()V", "endBatchWithType"}, at = @At("RETURN"), require = 0)
    private void createTickController$ringEnd(CallbackInfo ci) {
        IrisRingUpload.endFlush();
    }
}
