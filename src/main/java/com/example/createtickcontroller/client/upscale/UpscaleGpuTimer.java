package com.example.createtickcontroller.client.upscale;

import java.util.Locale;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * GPU-side cost of the upscaler, measured with GL_TIME_ELAPSED queries:
 *  - level   — the time between beginLevel() and endLevel().
 *  - pass    — the time between endLevel(true) and endPass().
 *
 * Queries are pipelined through a ring of slots and collected once GL reports the result as
 * available, so reading them never stalls. Also counts Iris resize calls reported from outside.
 */
public final class UpscaleGpuTimer {
    /**
     * When this is off, beginLevel never opens a query, and the end and abort calls return early
     * because no query is open.
     */
    public static boolean on;

    /**
     * Up to four slots can wait for results at once; when the current slot is still waiting, that
     * frame is not timed.
     */
    private static final int RING = 4;
    private static int[] level; // GL query ids
    private static int[] pass;
    private static boolean[] passUsed;
    private static boolean[] pending;
    private static int slot;
    // Which query is open right now (0 none, 1 level, 2 pass).
    private static int activeKind;

    private static double levelSum;
    private static double passSum;
    private static long levelN;
    private static long passN;

    // Iris-side counters: resize checks, actual resizes, and forced depth reattaches.
    private static long irisCalls;
    private static long irisResized;
    private static long irisForced;

    private UpscaleGpuTimer() {}

    private static void init() {
        // The query ids are created lazily on first use, so a GL context must be current.
        if (level == null) {
            level = new int[RING];
            pass = new int[RING];
            passUsed = new boolean[RING];
            pending = new boolean[RING];
            for (int i = 0; i < RING; i++) {
                level[i] = GL15.glGenQueries();
                pass[i] = GL15.glGenQueries();
            }
        }
    }

    /** Open the level query; skipped when the slot's previous usage has not been collected yet. */
    static void beginLevel() {
        if (!on) return;
        init();
        // This runs before collect so that a query left open is not still active when results are
        // read.
        abort(); // close a query a previous frame left open
        collect();
        // An unread slot is never reused, so its result cannot be overwritten before it is
        // collected.
        if (pending[slot]) return;
        passUsed[slot] = false;
        GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, level[slot]);
        activeKind = 1;
    }

    /** Close the level query. When a pass follows, opens the pass query on the same slot;
     *  otherwise the slot is marked pending and the ring advances. */
    static void endLevel(boolean pass) {
        // When no level query is open, this call does nothing.
        if (activeKind != 1) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        activeKind = 0;
        if (pass) {
            // The level query is ended first, because only one GL_TIME_ELAPSED query may be active
            // at a time.
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, UpscaleGpuTimer.pass[slot]);
            passUsed[slot] = true;
            activeKind = 2;
        } else {
            pending[slot] = true;
            slot = (slot + 1) % RING;
        }
    }

    static void endPass() {
        if (activeKind != 2) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        activeKind = 0;
        // A slot is marked pending and the ring advances only after its last query closes.
        pending[slot] = true;
        slot = (slot + 1) % RING;
    }

    /** Close whatever query is still open. */
    static void abort() {
        if (activeKind == 0) return;
        GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        activeKind = 0;
    }

    private static void collect() {
        for (int i = 0; i < RING; i++) {
            if (!pending[i]) continue;
            // Availability is tested on the slot's later query. GL_QUERY_RESULT would block if a
            // result were not ready yet.
            int q = passUsed[i] ? UpscaleGpuTimer.pass[i] : level[i];
            if (GL15.glGetQueryObjecti(q, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            long ns = GL33.glGetQueryObjecti64(level[i], GL15.GL_QUERY_RESULT);
            // Nanoseconds become milliseconds here, e.g. 2,500,000 ns → 2.5 ms.
            levelSum += ns / 1.0e6;
            levelN++;
            if (passUsed[i]) {
                passSum += GL33.glGetQueryObjecti64(UpscaleGpuTimer.pass[i], GL15.GL_QUERY_RESULT) / 1.0e6;
                passN++;
            }
            pending[i] = false;
        }
    }

    public static void irisForced() {
        irisForced++;
    }

    /** Counts a resize check and whether it resized. */
    public static void irisResize(boolean resized) {
        irisCalls++;
        if (resized) irisResized++;
    }

    /**
     * Only the totals are cleared here, so queries still pending are collected into the new
     * window.
     */
    public static void reset() {
        levelSum = 0;
        passSum = 0;
        levelN = 0;
        passN = 0;
        irisForced = 0;
        irisResized = 0;
        irisCalls = 0;
    }

    /** One line: average GPU ms per level/pass plus the Iris-side counters, since the last reset. */
    public static String describe() {
        return String.format(Locale.ROOT,
                "gpuTimer=%s level %.3f ms (n=%d) passes %.3f ms (n=%d) irisResizeIfNeeded calls %d resized %d"
                        + " depthReattachForced %d",
                on,
                levelN == 0 ? 0.0 : levelSum / levelN, levelN,
                passN == 0 ? 0.0 : passSum / passN, passN,
                irisCalls, irisResized, irisForced);
    }
}
