package com.example.createtickcontroller.client.lows;

import java.util.Locale;
import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Spreads a chunk-arrival task burst over several frames: Minecraft's pending tasks run under a
 * per-frame budget, and the client light queue under a separate one. Loading screens, overlays,
 * slow frames and large queues keep the full drain.
 */
public final class ChunkLoadSmoothing {

    private ChunkLoadSmoothing() { }

    /**
     * Per-frame time budgets are 2 ms for pending tasks and 1.5 ms for the light queue.
     */
    static final long TASK_BUDGET_NS = 2_000_000L;
    static final long LIGHT_BUDGET_NS = 1_500_000L;
    // Above this many pending tasks the queue is drained in full.
    static final int DRAIN_TASKS = 400;
    // At most this many consecutive frames may defer tasks.
    static final int MAX_CUT_FRAMES = 8;
    // Wall-clock cap on a cut span.
    static final long MAX_CUT_NS = 100_000_000L;
    /**
     * A cut is a run of consecutive frames that left tasks queued. cutFrames counts those frames
     * and cutSince holds when the first one deferred. A cut ends after 8 frames or about 100 ms,
     * whichever comes first.
     */
    private static int cutFrames;
    private static long cutSince;
    private static long lastCall; // System.nanoTime at the previous call
    // A frame gap at or above this (20 fps) drains in full.
    static final long SLOW_FRAME_NS = 50_000_000L;
    public static long framesCut;
    public static long tasksDeferred;
    public static long lightCut;
    public static long drains;
    // Longest measured cut span.
    public static long maxCutNs;
    public static int maxCutFrames;

    public static boolean enabled() {
        // Both the runtime flag and the JVM gate must be on.
        return LowsSwitches.chunkLoadSmoothing && LowsSwitches.JVM_CHUNK_LOAD_SMOOTHING;
    }

    public static void runTasks(Minecraft mc) {
        long now = System.nanoTime();
        long prev = lastCall;
        // The first call has no previous time, so dt is 0 and it never counts as a slow frame.
        long dt = prev == 0L ? 0L : now - prev;
        boolean slowFrame = prev != 0L && dt >= SLOW_FRAME_NS;
        lastCall = now;
        // Loading screens and overlays always drain in full and charge no cut budget.
        boolean loading = mc.level == null || mc.getOverlay() != null || mc.screen instanceof ReceivingLevelScreen;
        // Budgeted path: fast frame, not loading, a small queue, and a cut still within its frame and wall caps.
        if (!slowFrame && !loading && mc.getPendingTasksCount() <= DRAIN_TASKS
                && cutFrames < MAX_CUT_FRAMES
                && (cutFrames <= 0 || (now - cutSince + dt) < MAX_CUT_NS)) {
            // The first task always runs; later ones stop at the budget.
            long deadline = now + TASK_BUDGET_NS;
            // any makes at least one task run per budgeted frame, so the queue always advances
            // even when the budget is already spent.
            boolean any = false;
            while (true) {
                if (any && System.nanoTime() >= deadline) {
                    long t = System.nanoTime();
                    // The drain itself already ran into a slow frame: finish it.
                    if (t - now >= SLOW_FRAME_NS) {
                        while (mc.pollTask()) { }
                        break;
                    }
                    int left = mc.getPendingTasksCount();
                    if (left > 0) {
                        // cutSince is set only on the first deferring frame, so the span covers
                        // the whole cut.
                        if (cutFrames == 0) cutSince = t;
                        cutFrames++;
                        framesCut++;
                        tasksDeferred += left;
                        return; // the rest waits for the next frame
                    }
                    break;
                }
                if (!mc.pollTask()) break;
                any = true;
            }
            // The queue emptied within the budget, so the running cut, if any, ends now.
            if (cutFrames > 0) endCut(System.nanoTime());
            return;
        }
        // This is reached on a slow frame, while loading, with a large queue or with an exhausted
        // cut. Everything below drains in full.
        if (cutFrames > 0) {
            drains++;
            if (loading) {
                // A cut ended by a loading state is not reported.
                cutFrames = 0;
            } else if (slowFrame) {
                // A slow frame ends the cut at the previous call, so its own gap isn't counted.
                slowDrains++;
                maxCutSlowNs = Math.max(maxCutSlowNs, now - cutSince);
                // cutSince lies after prev when the cut began in the previous call. The max keeps
                // the span from going negative.
                endCut(Math.max(cutSince, prev));
            } else {
                endCut(now);
            }
        }
        while (mc.pollTask()) { }
    }

    private static void endCut(long now) {
        maxCutFrames = Math.max(maxCutFrames, cutFrames);
        maxCutNs = Math.max(maxCutNs, now - cutSince);
        cutFrames = 0;
    }

    public static void pollLight(ClientLevel level, Queue<Runnable> queue) {
        int n = queue.size();
        if (n >= 1000) {
            // Flood: run the whole queue as it stands.
            for (int k = 0; k < n; k++) {
                Runnable r = queue.poll();
                if (r == null) break;
                r.run();
            }
            return;
        }
        // A tenth of the queue, at least 10, cut by the time budget after the first two tasks.
        int vanilla = Math.max(10, n / 10);
        long deadline = System.nanoTime() + LIGHT_BUDGET_NS;
        for (int k = 0; k < vanilla; k++) {
            // At least two tasks run per call regardless of the budget.
            if (k >= 2 && System.nanoTime() >= deadline) {
                if (!queue.isEmpty()) lightCut++;
                return;
            }
            Runnable r = queue.poll();
            if (r == null) return;
            r.run();
        }
    }

    /**
     * The running cut state is left untouched, so a cut in progress keeps going.
     */
    public static void resetStats() {
        framesCut = tasksDeferred = lightCut = drains = 0L;
        maxCutFrames = 0;
        maxCutNs = slowDrains = maxCutSlowNs = 0L;
    }

    /** Cut spans ended by a slow frame instead of an observed drained frame. */
    public static long slowDrains;
    public static long maxCutSlowNs;

    public static String describe() {
        return "chunkLoadSmoothing=" + enabled() + " framesCut=" + framesCut + " tasksDeferred=" + tasksDeferred
                + " maxCutFrames=" + maxCutFrames + " maxCutMs=" + String.format(java.util.Locale.ROOT, "%.1f", maxCutNs / 1e6)
                + " drains=" + drains + " lightCut=" + lightCut
                + " slowDrains=" + slowDrains + " maxCutSlowMs=" + String.format(java.util.Locale.ROOT, "%.1f", maxCutSlowNs / 1e6);
    }
}
