package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.irisbatch.FlushHolderDuck;
import com.example.createtickcontroller.client.irisbatch.FlushSweep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** SegmentedBufferBuilder: end-of-frame sweep bounded by lastUse, using the holders touched
 *  through getBuffer during the frame. */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.SegmentedBufferBuilder", remap = false)
public abstract class IrisFlushSbbMixin {

    /**
     * Every value is cast to FlushHolderDuck in the full pass, so all stored holders must carry
     * the holder mixin.
     */
    @Shadow(remap = false) @Final private Map<Object, Object> buffers;

    // ---- the sweep ----

    // The holders touched this frame, stamped with the current epoch so each is collected once.
    //   The epoch starts at 1, above the stamp's initial value of 0.
    @Unique private final ArrayList<FlushHolderDuck> createTickController$touched = new ArrayList<>();
    /**
     * Advanced exactly once per clearBuffers call, which marks the frame boundary.
     */
    @Unique private int createTickController$epoch = 1;
    // Lowest lastUse seen by the last full pass, lowered by each holder touched since.
    @Unique private long createTickController$bound;
    // Time of the previous sweep; a clock going backwards forces a full pass.
    @Unique private long createTickController$lastNow;
    // Set when buffers may leave the bookkeeping without a visible deletion (lastDitchAttempt,
    //   freeAndDeleteBuffer), so the fast path isn't trusted until a full pass has run.
    @Unique private boolean createTickController$forceFull = true;

    @Inject(method = "getBuffer", at = @At("RETURN"), require = 0)
    private void createTickController$flushTouch(CallbackInfoReturnable<?> cir) {
        Object h = FlushSweep.lastHolder;
        // Cleared right away so a holder is never credited to a later getBuffer call.
        FlushSweep.lastHolder = null;
        // The stamp check deduplicates: a holder handed out several times in one frame is added to
        // the list only once.
        if (h instanceof FlushHolderDuck d && d.createTickController$flushStamp() != createTickController$epoch) {
            d.createTickController$flushSetStamp(createTickController$epoch);
            createTickController$touched.add(d);
            long u = d.createTickController$flushLastUse();
            // The bound is only ever lowered here. Only a full pass can raise it.
            if (u < createTickController$bound)
                createTickController$bound = u; // one of this frame's own holders
        }
    }

    @Inject(method = {"lastDitchAttempt", "freeAndDeleteBuffer"}, at = @At("HEAD"), require = 0)
    private void createTickController$flushForceFull(CallbackInfo ci) {
        createTickController$forceFull = true;
    }

    @Inject(method = "clearBuffers", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$flushClear(int clearTime, CallbackInfo ci) {
        ArrayList<FlushHolderDuck> touched = createTickController$touched;
        // Post-increment: epoch keeps this frame's value for the verify stamp check, and touches
        // from now on are stamped with the next value.
        int epoch = createTickController$epoch++;
        // Returning without cancelling lets the original clearBuffers run.
        if (!FlushSweep.sweepActive()) {
            // Sweep inactive: run the original, and force a full pass once it is active again.
            createTickController$forceFull = true;
            touched.clear();
            return;
        }
        // Fast path: while the coldest lastUse since the last full pass is still within
        //   clearTime - MARGIN_MS of now, only the holders touched this frame are cleared. A forced
        //   full pass or a clock that went backwards walks the whole map instead.
        long now = System.currentTimeMillis();
        // For example, with clearTime 5000 and bound 10000, now = 14970 gives 4970 ≤ 4980 and
        // takes the fast path. now = 14990 gives 4990 > 4980 and forces a full pass.
        boolean full = createTickController$forceFull || now < createTickController$lastNow
                || now - createTickController$bound > clearTime - FlushSweep.MARGIN_MS;
        // A sampled sweep runs the full pass in place of the fast one, so any deletion it makes is
        // one the fast path would have missed.
        boolean verify = !full && FlushSweep.sampleSweep();
        createTickController$lastNow = now;
        if (!full && !verify) {
            int n = touched.size();
            for (int i = 0; i < n; i++) {
                FlushHolderDuck h = touched.get(i);
                // A touched holder that still gets deleted is removed from the map and reported.
                if (h.createTickController$flushDeleteOrClear(clearTime)) {
                    // Removing through the values view drops the entry that maps to this holder.
                    buffers.values().remove(h);
                    FlushSweep.holdersDeleted++;
                    FlushSweep.sweepMismatch("touched holder deleted");
                }
            }
            FlushSweep.sweepsSkipped++;
            FlushSweep.touchedCleared += touched.size();
        } else {
            // min starts at now, so an empty map, or one where every holder was deleted, sets the
            // bound to now.
            long min = now;
            int walked = 0;
            // Verification only: a stored holder missing from this frame's touched set that still
            //   has an open result means the touched set is incomplete.
            int deleted = 0;
            boolean openUntouched = false;
            // removing through the values iterator drops the entry from the map
            Iterator<Object> it = buffers.values().iterator();
            while (it.hasNext()) {
                FlushHolderDuck h = (FlushHolderDuck) it.next();
                walked++;
                if (verify && h.createTickController$flushStamp() != epoch
                        && h.createTickController$flushResultCount() != 0)
                    openUntouched = true;
                // Only holders that survive feed the new minimum. Deleted ones no longer count
                // toward the bound.
                if (h.createTickController$flushDeleteOrClear(clearTime)) {
                    it.remove();
                    deleted++;
                } else if (h.createTickController$flushLastUse() < min) min = h.createTickController$flushLastUse();
            }
            // The full pass re-establishes the bound and clears the forced flag.
            createTickController$bound = min;
            createTickController$forceFull = false;
            FlushSweep.holdersWalked += walked;
            FlushSweep.holdersDeleted += deleted;
            if (walked > FlushSweep.maxHolders) FlushSweep.maxHolders = walked;
            if (verify) {
                FlushSweep.sweepsVerified++;
                if (deleted != 0 || openUntouched)
                    FlushSweep.sweepMismatch((deleted != 0 ? deleted + " holder(s) deleted" : "")
                            + (openUntouched ? " untouched holder with an open result" : ""));
            } else FlushSweep.sweepsFull++;
        }
        touched.clear();
        // Cancelled on both active paths, so the original never sweeps as well.
        ci.cancel();
    }
}
