package com.example.createtickcontroller.client.irisbatch;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Intra-buffer state-transition diffing: between two composite render types with the same
 *  number of shards, only shards that differ (or are not SKIP-classified, see
 *  {@link ShardClasses}) are cleared and set up, instead of a full clear + setup.
 *
 *  <p>{@code pending} holds the previous type whose clear was deferred. The next setup either
 *  transitions straight to the new type or runs the pending clear before the real setup.
 *  {@link #flush} settles whatever is pending at buffer end, and {@link #begin} resets the state
 *  at every buffer start. Active only when the switch is on, transitions are ready, the
 *  composite render type class was found, and no shader pack is in use. */
public final class ShardTransitions {

    /**
     * Null when the composite class cannot be loaded; every type then classifies as INELIGIBLE.
     */
    private static final Class<?> COMPOSITE;
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");
    private static boolean logged;
    private static int flushes;
    private static long transitionsTaken;
    private static long transitionsRefused;
    /** First offending shard per rejected composite render type (class name + shard) → occurrence
     *  count, capped at 40 entries. */
    private static final Map<String, Integer> ineligible = new LinkedHashMap<>();
    /** Per-batch snapshot taken in {@link #begin}. */
    private static boolean activeThisBatch;
    /** Which of the two setup sites have been hooked. */
    private static final boolean[] setupHooked = new boolean[2];

    private static RenderType pending;

    public static final int END_BATCH = 0;
    public static final int END_BATCH_WITH_TYPE = 1;

    /**
     * Shared result for null and non-composite types; its null shards mark it ineligible.
     */
    private static final CompositeShardsDuck.Classified INELIGIBLE = new CompositeShardsDuck.Classified(null, null, null);

    static {
        Class<?> c = null;
        try {
            // initialize=false loads the class without running its static initializer.
            c = Class.forName("net.minecraft.client.renderer.RenderType$CompositeRenderType", false,
                    RenderType.class.getClassLoader());
        } catch (Throwable ignore) {
            // class not present: diffing stays inactive
        }
        COMPOSITE = c;
    }

    private ShardTransitions() {}

    public static void begin() {
        // one delayed summary line after 600 flushes
        if (!logged && ++flushes >= 600) {
            logged = true;
            try {
                LOGGER.info("[CTC] {}", IrisBatchSwitches.describe());
                LOGGER.info("[CTC] irisBatch stateTransitions: {} transitions taken, {} refused; "
                                + "ineligible render types (first offending shard): {}",
                        transitionsTaken, transitionsRefused, ineligible);
            } catch (Throwable ignore) {
                // never let telemetry break the render loop
            }
        }
        // a previous buffer must never leak state across the immediate() lifetime boundary
        pending = null;
        // Snapshot for the whole buffer; setup and clear still re-read the stateTransitions switch
        // on each call.
        activeThisBatch = IrisBatchSwitches.stateTransitions
                && COMPOSITE != null
                && IrisBatchSwitches.transitionsReady()
                && !IrisShadowCompat.isShaderPackInUse();
        // with veilInertShards ON, the batch is only active while Veil reports inert
        if (activeThisBatch && IrisBatchOptInSwitches.veilInertShards && !VeilInert.inertNow()) {
            activeThisBatch = false;
        }
        // ShaderKeep is settled and re-armed only once this buffer's activity is known.
        ShaderKeep.begin(activeThisBatch);
        // Called at every buffer start; it keeps its own count and logs once, after 3000.
        IrisBatchOptInSwitches.countFlush(transitionsTaken, transitionsRefused);
    }

    public static void setup(RenderType next, Operation<Void> original, int site) {
        // site must be END_BATCH or END_BATCH_WITH_TYPE; any other value throws on the two-element
        // array.
        setupHooked[site] = true;
        RenderType prev = pending;
        // Cleared first, so every path below handles prev and nothing stays deferred.
        pending = null;       // prev is handled here
        // Stays disarmed until the new type is known and found eligible.
        ShaderKeep.disarm();
        if (prev != null) {
            if (IrisBatchSwitches.stateTransitions && transition(prev, next)) {
                // No original setup here: the transition has already set up the differing shards.
                ShaderKeep.arm(activeThisBatch && classified(next).shards != null);
                return;
            }
            // transition refused or switch off: finish prev with a full clear now
            ShaderKeep.flush();
            // The full clear of prev runs before next's setup, keeping the order of an undiffed
            // pass.
            prev.clearRenderState();
        }
        ShaderKeep.flush();
        original.call(next);
        // Armed only after next's own setup, so only next's shader clear can be deferred.
        ShaderKeep.arm(activeThisBatch && classified(next).shards != null);
    }

    public static void clear(RenderType type, Operation<Void> original, int site) {
        // two clears without a setup in between: settle the older deferred one first
        RenderType prev = pending;
        // Two clears in a row: the older deferred one runs immediately.
        if (prev != null) {
            pending = null;
            ShaderKeep.flush();
            prev.clearRenderState();
        }
        ShaderKeep.disarm();
        // defer the clear only if the matching setup site is hooked and the type is eligible
        if (activeThisBatch && setupHooked[site]
                && IrisBatchSwitches.stateTransitions
                && classified(type).shards != null) {
            // Only deferred when this site's setup has run before, so a hooked setup can later
            // resolve it; flush settles it otherwise.
            pending = type;
            return;
        }
        ShaderKeep.flush();
        original.call(type);
    }

    /** Buffer end: settle any pending shader and the deferred clear. */
    public static void flush() {
        // The pending shader is settled before the deferred render-type clear, the same order as
        // in setup.
        ShaderKeep.end();
        RenderType prev = pending;
        if (prev != null) {
            pending = null;
            prev.clearRenderState();
        }
    }

    /** Refuses unless both types are eligible and have the same shard count; otherwise clears and
     *  sets up every shard that differs or is not skippable. */
    private static boolean transition(RenderType prev, RenderType next) {
        CompositeShardsDuck.Classified a = classified(prev);
        CompositeShardsDuck.Classified b = classified(next);
        RenderStateShard[] sa = a.shards, sb = b.shards;
        // Shards are paired by index, so different counts cannot be diffed.
        if (sa == null || sb == null || sa.length != sb.length) { transitionsRefused++; return false; }
        transitionsTaken++;
        // Only prev's flags are used: where sa[i] == sb[i], both sides share the shard and its
        // classification.
        boolean[] skip = a.skippable;
        int n = sa.length;
        // a pending shader is kept across only if every shader shard is the same skippable instance
        boolean pendingActive = ShaderKeep.hasPending();
        if (pendingActive) {
            boolean keep = true;
            for (int i = 0; i < n && keep; i++) {
                // A differing or non-skippable shader shard is cleared in the pass below, so the
                // pending shader is settled rather than kept.
                if (sa[i] instanceof RenderStateShard.ShaderStateShard
                        || sb[i] instanceof RenderStateShard.ShaderStateShard) {
                    keep = (sa[i] == sb[i]) && skip[i];
                }
            }
            if (!keep) ShaderKeep.flush();
            else ShaderKeep.keptAcross();
        }
        // clear pass: skipped if identical AND skippable
        for (int i = 0; i < n; i++) if (sa[i] != sb[i] || !skip[i]) sa[i].clearRenderState();
        // setup pass: same condition
        for (int i = 0; i < n; i++) if (sa[i] != sb[i] || !skip[i]) sb[i].setupRenderState();
        return true;
    }

    /** Classification cached on the render type, re-computed when its state list or
     *  {@link IrisBatchOptInSwitches#classGen} changes. Non-composite types resolve to {@link #INELIGIBLE}. */
    private static CompositeShardsDuck.Classified classified(RenderType type) {
        if (type == null
                || type.getClass() != COMPOSITE) {
            return INELIGIBLE;
        }
        CompositeShardsDuck duck = (CompositeShardsDuck) type;
        List<RenderStateShard> states = duck.createTickController$states();
        CompositeShardsDuck.Classified c = duck.createTickController$classified();
        int gen = IrisBatchOptInSwitches.classGen;
        // A cache hit needs the same list instance by reference and the current generation.
        if (c != null && c.source == states && c.gen == gen) {
            return c;
        }
        RenderStateShard[] arr = new RenderStateShard[states.size()];
        boolean[] skip = new boolean[arr.length];
        boolean ok = true;
        for (int i = 0; i < arr.length; i++) {
            RenderStateShard s = states.get(i);
            byte k = ShardClasses.classify(s);
            // Stops at the first ineligible shard; the partly filled arrays are dropped.
            if (k == ShardClasses.INELIGIBLE) { ok = false; break; }
            arr[i] = s;
            skip[i] = (k == ShardClasses.SKIP);
        }
        // Ineligible results are cached too, so a rejected type is not classified again on every
        // call.
        c = ok ? new CompositeShardsDuck.Classified(states, arr, skip, gen)
                : new CompositeShardsDuck.Classified(states, null, null, gen);   // memoise too
        // Once 40 keys are stored, no further occurrences are counted, not even for existing keys.
        if (!ok && ineligible.size() < 40) {
            try {
                // Scans again to find the first offending shard to use as the key.
                String why = "?";
                for (RenderStateShard s : states) {
                    if (ShardClasses.classify(s) == ShardClasses.INELIGIBLE) {
                        why = s == null ? "null" : s.getClass().getName() + ":" + s;
                        break;
                    }
                }
                // Keys are capped at 160 characters; for example, a 200-character description
                // keeps its first 160.
                ineligible.merge(why.length() > 160 ? why.substring(0, 160) : why, 1, Integer::sum);
            } catch (Throwable ignore) {
                // never let telemetry break the render loop
            }
        }
        duck.createTickController$setClassified(c);
        return c;
    }
}
