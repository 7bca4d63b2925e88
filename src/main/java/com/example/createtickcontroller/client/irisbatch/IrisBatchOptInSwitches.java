/*
 * Holds global render-batch switches in volatile static fields, so values written by configure
 * become visible to render code on other threads. configure sets all three flags at once and bumps
 * classGen only when the Veil flag changes, which gives cached classifications a generation number
 * to compare against. A system property, read once and memoised, gates the render-order cache
 * separately from its flag. countFlush counts buffer flushes and, on the 3000th, logs one summary
 * that combines these flags with counters from VeilInert, ShaderKeep and the order-cache hit and
 * miss fields.
 */
package com.example.createtickcontroller.client.irisbatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Render-batch switches: the three flags ({@link #veilInertShards}, {@link #shaderKeep},
 *  {@link #renderOrderCache}), all defaulting OFF, plus their telemetry.
 *
 *  <p>{@link #classGen} is bumped whenever {@link #veilInertShards} flips, so cached shard
 *  classifications made under the old flag value are recomputed. */
public final class IrisBatchOptInSwitches {

    /** Classification generation: bumping invalidates every cached composite classification. */
    public static volatile int classGen;

    /** Lets Veil's shard classes classify as skippable/allowed once {@link VeilInert} confirms them. */
    public static volatile boolean veilInertShards = false;

    /** Keeps a cleared shader pending across render-type transitions (see {@link ShaderKeep}). */
    public static volatile boolean shaderKeep = false;

    /** Cache LevelRenderer's per-frame render order. */
    public static volatile boolean renderOrderCache = false;

    private IrisBatchOptInSwitches() {}

    /** Apply the three flags together. {@link #classGen} is bumped only when the Veil flag
     *  actually flips, which keeps cached classifications valid otherwise. */
    public static void configure(boolean veilInert, boolean keep, boolean orderCache) {
        // Only a real change bumps classGen, so setting the same value again keeps every cached
        // classification.
        if (veilInert != veilInertShards) {
            veilInertShards = veilInert;
            classGen++;
        }
        // These two flags take effect without invalidating any cached classification.
        shaderKeep = keep;
        renderOrderCache = orderCache;
    }

    /** System property that must read {@code ok} before the render-order cache may be used. */
    public static final String RENDER_ORDER_PROPERTY = "createtickcontroller.irisbatch.renderOrder";

    /**
     * Read from the system property only once, so later changes to the property are not seen.
     */
    private static int renderOrderReady; // 0 unread, 1 ok, -1 not ok

    /** Memoised check of {@link #RENDER_ORDER_PROPERTY} being {@code ok}. */
    public static boolean renderOrderReady() {
        // The field is copied into a local so it is read only once per call, and 0 means the
        // property has not been read yet.
        int r = renderOrderReady;
        if (r == 0) {
            // Any value other than exactly "ok", including an unset property, stores -1 for good.
            renderOrderReady = r = "ok".equals(System.getProperty(RENDER_ORDER_PROPERTY)) ? 1 : -1;
        }
        // Only a stored 1 answers true. After the first read, -1 answers false on every later
        // call.
        return r > 0;
    }

    // Counted once per buffer flush; after 3000 flushes one summary line is logged.
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");
    /**
     * Plain static counters. Because logged is never reset, the summary appears at most once.
     */
    private static int flushes;
    private static boolean logged;

    /** Called once per flush with the transition counters; logs the summary line once. */
    static void countFlush(long taken, long refused) {
        // Returns early for flushes 1 to 2999 and logs on the 3000th; once logged, flushes are no
        // longer counted.
        if (logged || ++flushes < 3000) return;
        // Set before the log call, so even a log that throws is never retried.
        logged = true;
        // The line reads counters from several classes; any Throwable is swallowed so the render
        // loop continues.
        try {
            // taken and refused come from the caller. The other values are read from their classes
            // at the moment of logging.
            LOGGER.info("[CTC] r6a: veilInertShards={} ({}), transitions taken {} / refused {}; "
                            + "shaderKeep={} kept {} / cleared in place {} / late {}; "
                            + "renderOrderCache={} ({}) hits {} / misses {}",
                    veilInertShards,
                    com.example.createtickcontroller.client.irisbatch.VeilInert.describe(),
                    taken, refused,
                    shaderKeep,
                    com.example.createtickcontroller.client.irisbatch.ShaderKeep.statKept,
                    com.example.createtickcontroller.client.irisbatch.ShaderKeep.statCleared,
                    com.example.createtickcontroller.client.irisbatch.ShaderKeep.statLate,
                    renderOrderCache, System.getProperty(RENDER_ORDER_PROPERTY, "pending/off"),
                    orderHits, orderMisses);
        } catch (Throwable ignore) {
            // never let telemetry break the render loop
        }
    }

    // render-order cache counters
    public static long orderHits;
    /**
     * Both order counters are public, and within this class they are only read, by the summary
     * line in countFlush.
     */
    public static long orderMisses;
}
