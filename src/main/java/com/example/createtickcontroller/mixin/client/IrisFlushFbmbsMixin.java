/*
 * Hooks into the Iris fully buffered multi-buffer source at several points. When no render type
 * has an affinity, readyUp is cut short: it is marked ready with an empty render order, except on
 * sampled calls, where the original runs and the tail checks that it gave the same empty result.
 * getAllocatedSize returns a cached value while FlushSweep.ALLOC_GEN is unchanged, and sampled
 * recomputes are compared against the cache. endBatch is wrapped to report draw-call and
 * render-type deltas. In both endBatch variants, FlushMerge.begin runs first and every
 * RenderType.draw is then routed through FlushMerge.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.FlushMerge;
import com.example.createtickcontroller.client.irisbatch.FlushSweep;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** FullyBufferedMultiBufferSource: the empty-buffer readyUp fast path, the getAllocatedSize cache,
 *  the draw merge in endBatch, and the frame stats. */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource", remap = false, priority = 2100)
public abstract class IrisFlushFbmbsMixin {

    /**
     * Read only to decide whether readyUp can be skipped; any entry means something is buffered.
     */
    @Shadow(remap = false) @Final private LinkedHashMap<RenderType, Integer> affinities;
    @Shadow(remap = false) @Final private Map<RenderType, ?> typeToSegment;
    @Shadow(remap = false) private boolean isReady;
    @Shadow(remap = false) private List<RenderType> renderOrder;

    /**
     * The head and tail hooks share the unique fields below, so a verify set here is consumed by
     * this same call's tail.
     */
    @Inject(method = "readyUp", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$flushReadyUpHead(CallbackInfo ci) {
        FlushSweep.readyUps++;
        // Cleared first so a flag left over from an earlier call cannot make the tail check this
        // one.
        verifyReadyUp = false;
        // With any buffered type, or with the fast path off, the original runs unchanged and
        // nothing is verified.
        if (!affinities.isEmpty() || !FlushSweep.readyUpActive()) return;
        if (FlushSweep.sampleReadyUp()) {
            // verification: run the original and compare afterwards
            verifyReadyUp = true;
            // Snapshot for the tail, which reports a mismatch if the original grew typeToSegment,
            // built a non-empty order or left isReady false.
            segmentsBefore = typeToSegment.size();
            return;
        }
        // Nothing buffered: mark ready with an empty render order instead of running the original.
        isReady = true;
        renderOrder = new ArrayList<>();
        FlushSweep.readyUpSkipped++;
        // Cancelling also skips the RETURN hook, so skipped calls are never verified.
        ci.cancel();
    }

    @Inject(method = "readyUp", at = @At("RETURN"), require = 0)
    private void createTickController$flushReadyUpTail(CallbackInfo ci) {
        if (!verifyReadyUp) return;
        verifyReadyUp = false;
        FlushSweep.readyUpVerified++;
        if (!renderOrder.isEmpty() || typeToSegment.size() != segmentsBefore || !isReady) {
            FlushSweep.readyUpMismatch("order " + renderOrder.size() + ", segments "
                    + segmentsBefore + " -> " + typeToSegment.size());
        }
    }

    @Unique private boolean verifyReadyUp;
    @Unique private int segmentsBefore;

    // ---- getAllocatedSize: cached per FlushSweep.ALLOC_GEN generation ----

    @Unique private long cachedSize;
    @Unique private int cachedGen;
    @Unique private int genAtStart;
    @Unique private boolean sizeValid;
    @Unique private boolean verifySize;

    @Inject(method = "getAllocatedSize", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$flushSizeHead(CallbackInfoReturnable<Long> cir) {
        // Reset on every call so a stale compare never fires on a call that misses the cache.
        verifySize = false;
        // Dropping the cache while inactive forces a recompute once the sweep is switched back on.
        if (!FlushSweep.sweepActive()) { sizeValid = false; return; }
        int gen = FlushSweep.ALLOC_GEN.get();
        // Example: cached at gen 7 and the gen is still 7, so the cached size is returned unless
        // this call is sampled.
        if (sizeValid && cachedGen == gen) {
            if (!FlushSweep.sampleSize()) {
                FlushSweep.sizeCached++;
                cir.setReturnValue(cachedSize);
                return;
            }
            verifySize = true; // compare after the real computation
        }
        // Recorded even on a miss, so the tail can key the fresh value to the gen seen before the
        // computation.
        genAtStart = gen; // a recompute under this gen is reusable by later calls
    }

    @Inject(method = "getAllocatedSize", at = @At("RETURN"), require = 0)
    private void createTickController$flushSizeTail(CallbackInfoReturnable<Long> cir) {
        // Checked again because the sweep can be switched off between head and tail.
        if (!FlushSweep.sweepActive()) { sizeValid = false; return; }
        long v = cir.getReturnValueJ();
        if (verifySize) {
            verifySize = false;
            // A differing value means something changed the allocation without bumping the gen.
            if (v != cachedSize) FlushSweep.sweepMismatch("allocated size " + cachedSize + " cached, " + v + " computed");
        }
        // Keyed on the gen checked at HEAD (not the current one): a gen bump mid-call leaves the
        //   cache stale for the very next call, which then recomputes.
        cachedSize = v;
        cachedGen = genAtStart;
        sizeValid = true;
        FlushSweep.sizeComputed++;
    }

    // ---- frame counters ----

    @Unique private int drawsBefore;
    @Unique private int typesBefore;

    @Inject(method = "endBatch()V", at = @At("HEAD"), require = 0)
    private void createTickController$flushStatHead(CallbackInfo ci) {
        // Example: 40 draws before and 52 after gives countFlush(12, ...) for this flush alone.
        drawsBefore = drawCalls;
        typesBefore = renderTypes;
    }

    /**
     * Declared after their use; field order does not matter to Mixin.
     */
    @Shadow(remap = false) private int drawCalls;
    @Shadow(remap = false) private int renderTypes;

    @Inject(method = "endBatch()V", at = @At("RETURN"), require = 0)
    private void createTickController$flushStatTail(CallbackInfo ci) {
        FlushSweep.countFlush(drawCalls - drawsBefore, renderTypes - typesBefore);
    }

    // ---- end-of-frame draw merge ----

    @Inject(method = {"endBatch()V", "endBatchWithType"}, at = @At("HEAD"), require = 0)
    private void createTickController$flushMergeBegin(CallbackInfo ci) {
        // Runs at the head of both variants, before any draw in the flush reaches the wrapper
        // below.
        FlushMerge.begin();
    }

    @WrapOperation(method = {"endBatch()V", "endBatchWithType"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;draw(Lcom/mojang/blaze3d/vertex/MeshData;)V"), require = 0)
    private void createTickController$flushMergeDraw(RenderType renderType, MeshData mesh, Operation<Void> original) {
        // FlushMerge gets the real draw as an Operation together with the segment map, and decides
        // whether and when to call it.
        FlushMerge.draw(renderType, mesh, typeToSegment, original);
    }
}
