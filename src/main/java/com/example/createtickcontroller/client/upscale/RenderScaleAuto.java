package com.example.createtickcontroller.client.upscale;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GLCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic render scale: switches between 100% and {@link #minPercent} depending on the
 * measured FPS against {@link #target} and on whether the graphics card is the bottleneck
 * (measured with GL timer queries). Decisions are made over a sliding window of
 * {@link #WINDOW} buckets of {@link #BUCKET_NS}; a down step is verified afterwards and
 * undone if it did not gain at least {@link #GAIN_MIN}, with exponential backoff
 * ({@link #BACKOFF_MIN_NS}..{@link #BACKOFF_MAX_NS}). Runs on the render thread.
 * {@code -Dctc.renderScaleAuto.trace=true} logs every window,
 * {@code -Dctc.renderScaleAuto=false} disables auto mode.
 */
public final class RenderScaleAuto {
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /**
     * Kill switch from the system properties; overrides the configuration.
     */
    public static final boolean KILL = Upscaler.KILL
            || "false".equalsIgnoreCase(System.getProperty("ctc.renderScaleAuto", "true"));
    private static final boolean TRACE = Boolean.getBoolean("ctc.renderScaleAuto.trace");

    /**
     * Live settings used by the auto mode.
     */
    public static volatile boolean enabled;
    public static volatile int target = 60;
    public static volatile int minPercent = 50;

    /**
     * The values as stored in the configuration file, used by the commands as the
     * base for partial changes.
     */
    public static volatile boolean fileEnabled;
    public static volatile int fileTarget = 60;
    public static volatile int fileMin = 50;

    /**
     * Installs the configured settings as the live ones (clamped, and off when
     * {@link #KILL} is set) and remembers the file values.
     */
    public static void applyConfig(boolean on, int tgt, int min, boolean fOn, int fTgt, int fMin) {
        // KILL forces auto mode off whatever the configuration says.
        enabled = on && !KILL;
        // Clamped to 20..240, so a configured target of 300 runs as 240.
        target = Math.max(20, Math.min(240, tgt));
        // Clamped to 50..90, so the down step always lands below 100.
        minPercent = Math.max(50, Math.min(90, min));
        fileEnabled = fOn;
        // The file values are kept unclamped, as read, so that commands can change one field and
        // write back the others.
        fileTarget = fTgt;
        fileMin = fMin;
    }

    public static boolean on() {
        // Still true while support is unknown (null), before the first enabled frame has probed
        // it.
        return enabled && supported != Boolean.FALSE;
    }

    // Control window: 4 buckets of 0.5 s.
    private static final long BUCKET_NS = 500_000_000L;
    private static final int WINDOW = 4;
    private static final long HOLD_NS = 4_000_000_000L;
    private static final long SETTLE_NS = 500_000_000L;
    private static final double DOWN_BELOW = 0.95;
    private static final double UP_OVER = 1.10;
    private static final double GAIN_MIN = 1.08;

    // A probe counts as "behind" when its GPU lag reaches these multiples of the
    // average frame time.
    private static final double LAG_STRONG = 1.0;  // x EMA frame
    private static final double LAG_WEAK = 0.5;
    private static final double RT_IDLE_CPU = 0.85;

    // CPU time of the render thread (ThreadMXBean): a mostly idle render thread
    // means it is waiting for the graphics card.
    private static final ThreadMXBean MX = ManagementFactory.getThreadMXBean();
    private static boolean cpuTimeOk = true;
    private static long lastCpuNs = -1;
    private static double lastRtCpu; // status (render thread CPU share of the last window)
    private static final double GPU_FRAC = 0.60;
    private static final double CPU_FRAC = 0.25;
    private static final int DOWN_STREAK = 3;
    private static final int UP_STREAK = 20; // windows, one per 0.5 s bucket
    private static final int CPU_UP_STREAK = 20;
    private static final long BACKOFF_MIN_NS = 30_000_000_000L;
    private static final long BACKOFF_MAX_NS = 480_000_000_000L;
    private static final long MAX_FRAME_NS = 1_000_000_000L;

    // State, written on the render thread.
    public static int current = 100;
    public static long changes;
    private static long downs, ups, reverts, upsCpu; // change statistics
    private static String lastReason = "-";
    private static String blocker; // reason the last down step was refused
    private static long lastFrameNs; // start of the last frame
    private static long lastChangeNs;
    private static long settleUntilNs;
    private static long blacklistUntilNs; // no down step before this, after an undone one
    private static long cpuUpAllowedNs; // processor up rule paused until this
    private static long lastCpuUpNs;
    private static long lastUpNs; // last step up (any rule)

    // Windows of margin needed before stepping up; doubled when a down step follows
    // shortly after an up step, reset after a long stay.
    private static int upNeeded = UP_STREAK;
    private static final int UP_NEEDED_MAX = 240;
    private static final long SHORT_STAY_NS = 30_000_000_000L;
    private static final long LONG_STAY_NS = 120_000_000_000L;
    private static long backoffNs = BACKOFF_MIN_NS;
    private static long cpuBackoffNs = BACKOFF_MIN_NS;
    private static double emaFrameNs = 1.6666667E7; // ~60 FPS frame
    private static boolean verifying;
    private static double fpsBefore;
    private static double gain = 1.25; // initial estimate; replaced by measurements
    private static int cpuStreak, downStreak, upStreak;
    private static double lastFps, lastGpuFrac; // diags for the status
    private static final int[] bFrames = new int[WINDOW];
    private static final int[] bProbes = new int[WINDOW]; // probes completed in the bucket
    private static final int[] bBehind = new int[WINDOW]; // of them, lag >= LAG_STRONG x EMA frame
    private static final int[] bWeak = new int[WINDOW]; // of them, lag >= LAG_WEAK x EMA frame
    private static final long[] bCpu = new long[WINDOW]; // render-thread CPU per bucket (ns), -1 = unknown
    private static final long[] bTime = new long[WINDOW]; // sum of frame times in the bucket (ns)
    private static int bCount, bIdx;
    private static long curStartNs;
    private static int curFrames, curProbes, curBehind, curWeak;
    private static long curTime;

    // GPU timing: ring of timestamp queries and the CPU time each was issued at.
    private static final int RING = 8;
    private static int[] queries;
    private static final long[] issueCpu = new long[RING];
    private static final boolean[] pending = new boolean[RING];
    private static int head, tail;
    private static long gpuOffset; // gpuNs ~= nanoTime() + gpuOffset
    private static long calibratedNs;

    private static Boolean supported;

    // Mean GPU lag, shown in the status.
    private static double lagSumMs;
    private static long lagN;

    /**
     * Render thread, at the start of each frame: collects finished probes, measures
     * the frame time, fills the buckets and decides at the end of each bucket.
     */
    static void frameStart() {
        if (!enabled) {
            // Disabling resets the scale and the probes only once, on the first frame after the
            // switch.
            if (wasOn) {
                turnOff();
            }
            return;
        }
        if (supported == null) {
            GLCapabilities caps = GL.getCapabilities();
            // Probed once on the render thread, where the GL context is current.
            supported = caps.OpenGL33 || caps.GL_ARB_timer_query;
            if (!supported) {
                LOGGER.warn("[CTC] renderScaleAuto: no GL timer queries (OpenGL 3.3 / ARB_timer_query): auto mode off");
            }
        }
        if (!supported) {
            return;
        }
        wasOn = true;

        long now = System.nanoTime();
        collect();
        // The first frame after a start or turnOff gets dt 0, so the time spent off is never
        // counted as a frame.
        long dt = lastFrameNs == 0 ? 0 : now - lastFrameNs;
        lastFrameNs = now;
        // Re-sync the GPU clock against nanoTime once per second.
        if (now - calibratedNs > 1_000_000_000L) {
            // A fresh nanoTime is used here rather than now, so the offset matches the instant the
            // timestamp is read.
            gpuOffset = GL32.glGetInteger64(GL33.GL_TIMESTAMP) - System.nanoTime();
            calibratedNs = now;
        }

        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            if (current != 100) {
                // Outside a world the scale always goes back to 100, and any pending verification
                // is dropped.
                change(100, now, "left the world");
            }
            resetWindow(now);
            verifying = false;
            return;
        }
        // Screens and overlays are not measured; neither is the settle time after a change.
        if (mc.screen != null || mc.getOverlay() != null) {
            resetWindow(now);
            return;
        }
        if (now < settleUntilNs) {
            resetWindow(now);
            return;
        }

        // Frames longer than MAX_FRAME_NS are ignored.
        if (dt > 0 && dt <= MAX_FRAME_NS) {
            // EMA with weight 0.1: from 16.7 ms, a 33.3 ms frame moves it to 18.3 ms.
            emaFrameNs += (dt - emaFrameNs) * 0.1;
            curFrames++;
            curTime += dt;
        } else if (curStartNs == 0) {
            curStartNs = now;
        }

        // A bucket only closes on a valid frame after at least BUCKET_NS, so a bucket can run
        // longer than 0.5 s.
        if (dt > 0 && dt <= MAX_FRAME_NS && now - curStartNs >= BUCKET_NS) {
            bFrames[bIdx] = curFrames;
            bTime[bIdx] = curTime;
            bProbes[bIdx] = curProbes;
            bBehind[bIdx] = curBehind;
            bWeak[bIdx] = curWeak;
            // Each bucket gets the render thread CPU used since the previous close or reset.
            bCpu[bIdx] = threadCpuDelta();
            bIdx = (bIdx + 1) % WINDOW;
            if (bCount < WINDOW) {
                bCount++;
            }
            curFrames = curProbes = curBehind = curWeak = 0;
            curTime = 0;
            curStartNs = now;
            // Decisions start only after WINDOW buckets (2 s) since the last reset, and then run
            // once per bucket.
            if (bCount == WINDOW) {
                decide(now, mc);
            }
        }
    }

    /**
     * Render thread, at the end of each frame: issues a GPU timestamp query.
     */
    static void frameEnd() {
        // Also skips while support is still unknown (null).
        if (!enabled || supported != Boolean.TRUE) {
            return;
        }
        if (queries == null) {
            // Query objects are created once and reused for every later frame.
            queries = new int[RING];
            for (int i = 0; i < RING; i++) {
                queries[i] = GL15.glGenQueries();
            }
        }
        // Ring full: skip this frame.
        if (pending[head]) {
            return;
        }
        GL33.glQueryCounter(queries[head], GL33.GL_TIMESTAMP);
        issueCpu[head] = System.nanoTime();
        pending[head] = true;
        head = (head + 1) % RING;
    }

    // Reads finished queries in order; the lag is how far the GPU timestamp trails the
    // CPU time the query was issued at.
    private static void collect() {
        if (queries == null) {
            return;
        }
        // Queries finish in issue order, so reading stops at the first unfinished one and tail
        // never passes head.
        while (pending[tail]) {
            int q = queries[tail];
            if (GL15.glGetQueryObjecti(q, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                break; // later ones are not finished either
            }
            long gpu = GL33.glGetQueryObjecti64(q, GL15.GL_QUERY_RESULT);
            pending[tail] = false;
            // The issue time is moved onto the GPU clock through gpuOffset, so a positive lag is
            // time the GPU trails the CPU.
            long lag = gpu - (issueCpu[tail] + gpuOffset);
            tail = (tail + 1) % RING;
            if (calibratedNs == 0) {
                continue; // no clock offset yet
            }
            curProbes++;
            if (lag >= LAG_STRONG * emaFrameNs) {
                curBehind++;
            }
            if (lag >= LAG_WEAK * emaFrameNs) {
                curWeak++;
            }
            lagSumMs += lag / 1e6;
            lagN++;
        }
    }

    /**
     * Render thread, at the end of each full control window: verifies the last down
     * step or decides on a change.
     */
    private static void decide(long now, Minecraft mc) {
        int frames = 0, probes = 0, behind = 0, weak = 0;
        long time = 0, cpu = 0;
        for (int i = 0; i < WINDOW; i++) {
            frames += bFrames[i];
            time += bTime[i];
            probes += bProbes[i];
            behind += bBehind[i];
            weak += bWeak[i];
            // One unknown bucket makes the whole window unknown (-1); a partial sum would
            // understate the CPU share.
            cpu = cpu < 0 || bCpu[i] < 0 ? -1 : cpu + bCpu[i];
        }
        // Nothing is decided, and the streaks and verification stay as they are.
        if (time <= 0 || frames == 0) {
            return;
        }
        double fps = frames * 1e9 / time;
        double gpuFrac = probes == 0 ? 0 : (double) behind / probes;

        // A mostly idle render thread is waiting for the graphics card: then the weak
        // lag threshold also counts as GPU bound.
        double rtCpu = cpu < 0 ? 1.0 : (double) cpu / time;
        lastRtCpu = rtCpu;
        if (rtCpu < RT_IDLE_CPU && probes > 0) {
            gpuFrac = Math.max(gpuFrac, (double) weak / probes);
        }
        lastFps = fps;
        lastGpuFrac = gpuFrac;
        double tgt = effectiveTarget(mc);
        if (TRACE) {
            LOGGER.info("[CTC] renderScaleAuto window: {}% fps {} gpuBehind {} target {}", current,
                    String.format(Locale.ROOT, "%.1f", fps),
                    String.format(Locale.ROOT, "%.2f rtCpu %.2f", gpuFrac, rtCpu), tgt);
        }

        // Verify the last down step: keep it only if it gained at least GAIN_MIN.
        if (verifying) {
            // Verification uses the first full window after the settle time that follows the down
            // step.
            verifying = false;
            // Math.max avoids a division by zero. Example: 40 FPS before and 45 after gives g
            // 1.125, which is kept.
            double g = fps / Math.max(1e-3, fpsBefore);
            if (g >= GAIN_MIN) {
                // Halfway average with the old estimate: 1.25 and 1.125 give 1.1875.
                gain = gain * 0.5 + g * 0.5;
                backoffNs = BACKOFF_MIN_NS;
                // A down step that pays off within BACKOFF_MIN_NS of a processor-rule up step
                // shows that the up step was wrong. The processor rule then pauses for
                // cpuBackoffNs, which doubles each time.
                if (lastCpuUpNs != 0 && now - lastCpuUpNs < BACKOFF_MIN_NS) {
                    cpuUpAllowedNs = now + cpuBackoffNs;
                    cpuBackoffNs = Math.min(cpuBackoffNs * 2, BACKOFF_MAX_NS);
                }
            } else {
                reverts++;
                // Backoff doubles 30, 60, 120, 240, then stays at 480 s. It resets only after a
                // verified gain.
                blacklistUntilNs = now + backoffNs;
                backoffNs = Math.min(backoffNs * 2, BACKOFF_MAX_NS);
                change(100, now, String.format(Locale.ROOT, "down step gave x%.2f only, undone", g));
            }
            return;
        }

        int min = minPercent;
        if (current >= 100) {
            upStreak = 0;
            cpuStreak = 0;
            // Step down only when below target and GPU bound.
            downStreak = (fps < tgt * DOWN_BELOW && gpuFrac >= GPU_FRAC) ? downStreak + 1 : 0;
            if (now - lastChangeNs < HOLD_NS) {
                return;
            }
            if (downStreak >= DOWN_STREAK && now >= blacklistUntilNs && min < 100) {
                blocker = Upscaler.autoBlocker(mc);
                // A refused down step keeps downStreak, so the next window tries again once
                // nothing blocks.
                if (blocker != null) {
                    return;
                }
                fpsBefore = fps;
                downs++;
                // Down soon after an up: require more margin before the next up.
                if (lastUpNs != 0 && now - lastUpNs < BACKOFF_MIN_NS) {
                    // upNeeded runs 20, 40, 80, 160, then stays at 240.
                    upNeeded = Math.min(upNeeded * 2, UP_NEEDED_MAX);
                } else if (lastUpNs == 0 || now - lastUpNs > LONG_STAY_NS) {
                    upNeeded = UP_STREAK;
                }
                change(min, now, String.format(Locale.ROOT, "%.0f FPS < target %.0f, graphics card limits (%.0f%%)",
                        fps, tgt, gpuFrac * 100));
                verifying = true;
            }
        } else {
            // minPercent was changed while scaled down; the scale follows without a new
            // verification.
            if (current != min) { // minimum changed: follow it
                change(min, now, "minimum changed");
                return;
            }
            downStreak = 0;
            // Estimated FPS at 100%. Example: 80 FPS with gain 1.25 predicts 64, below the 66
            // needed for target 60, so no step up.
            double predicted = fps / gain;
            upStreak = (predicted >= tgt * UP_OVER) ? upStreak + 1 : 0;
            // Low GPU lag at the reduced scale means the reduction is not what limits the frame
            // rate.
            cpuStreak = gpuFrac < CPU_FRAC ? cpuStreak + 1 : 0;
            if (now - lastChangeNs < HOLD_NS) {
                return;
            }
            if (upStreak >= upNeeded) {
                ups++;
                lastUpNs = now;
                change(100, now, String.format(Locale.ROOT, "%.0f FPS, about %.0f at 100%% >= target %.0f + 10%%", fps,
                        predicted, tgt));
                return;
            }
            // Processor bound: the lower scale does not help, go back up.
            if (cpuStreak >= Math.max(CPU_UP_STREAK, upNeeded) && now >= cpuUpAllowedNs) {
                ups++;
                lastUpNs = now;
                upsCpu++;
                lastCpuUpNs = now;
                change(100, now,
                        String.format(Locale.ROOT, "processor limits (graphics card behind on %.0f%% of the frames)",
                                gpuFrac * 100));
            }
        }
    }

    /**
     * The FPS target actually reachable: the configured one, limited by the frame
     * rate limit and, with vsync, by the monitor refresh rate.
     */
    static double effectiveTarget(Minecraft mc) {
        double t = target;
        int limit = mc.options.framerateLimit().get();
        // Only limits below 260 lower the target.
        if (limit < 260) {
            t = Math.min(t, limit);
        }
        if (mc.options.enableVsync().get()) {
            int hz = mc.getWindow().getRefreshRate();
            if (hz > 0) {
                t = Math.min(t, hz);
            }
        }
        return t;
    }

    private static void change(int pct, long now, String reason) {
        // A no-op change does not restart the settle time or reset the window.
        if (pct == current) {
            return;
        }
        current = pct;
        changes++;
        lastChangeNs = now;
        settleUntilNs = now + SETTLE_NS;
        lastReason = reason;
        resetWindow(now);
        LOGGER.info("[CTC] renderScaleAuto -> {}% ({})", pct, reason);
    }

    /**
     * Discards the window's metrics and streaks (pending probes stay) and
     * restarts the render thread CPU base.
     */
    private static void resetWindow(long now) {
        cpuStreak = downStreak = upStreak = 0;
        bCount = bIdx = 0;
        curProbes = curFrames = curBehind = curWeak = 0;
        curTime = 0;
        curStartNs = now;
        // The delta is thrown away; the call only moves the CPU base to now.
        threadCpuDelta();
    }

    /**
     * CPU time of the current thread since the last call (ns); -1 if unavailable or
     * on the first read.
     */
    private static long threadCpuDelta() {
        if (!cpuTimeOk) {
            return -1;
        }
        try {
            long t = MX.getCurrentThreadCpuTime();
            // -1 on the first read, and when the MXBean reports -1 for disabled CPU time.
            long d = lastCpuNs >= 0 && t >= 0 ? t - lastCpuNs : -1;
            lastCpuNs = t;
            return d;
        } catch (Throwable e) {
            // After any failure, CPU time is never queried again, and every later window counts as
            // busy.
            cpuTimeOk = false;
            return -1;
        }
    }

    private static boolean wasOn;

    private static void turnOff() {
        wasOn = false;
        current = 100;
        verifying = false;
        resetWindow(System.nanoTime());
        // The time spent off is not a frame.
        lastFrameNs = 0;
        // Forget outstanding queries.
        java.util.Arrays.fill(pending, false);
        tail = head = 0;
    }

    public static void reset() {
        // Clears learned and backoff state and statistics. The scale, the window and the probes
        // are kept.
        gain = 1.25;
        cpuBackoffNs = BACKOFF_MIN_NS;
        backoffNs = BACKOFF_MIN_NS;
        lastUpNs = 0;
        lastCpuUpNs = cpuUpAllowedNs = blacklistUntilNs = 0;
        upNeeded = UP_STREAK;
        downs = ups = reverts = upsCpu = changes = 0;
        lagSumMs = 0;
        lagN = 0;
    }

    public static String status() {
        if (KILL) {
            return "auto OFF (-Dctc.renderScaleAuto=false)";
        }
        if (!enabled) {
            return "auto off";
        }
        if (supported == Boolean.FALSE) {
            return "auto unavailable (no GL timer queries)";
        }
        long now = System.nanoTime();
        // "up after" is the 2 s window plus 0.5 s per required window: 20 windows gives 12 s.
        return String.format(Locale.ROOT,
                "auto ON: %d%% (100%% <-> %d%%), target %d FPS, last window %.0f FPS, graphics card behind on %.0f%% of the frames, render thread busy %.0f%%, "
                        + "learned gain x%.2f, up after %.1f s of margin | changes %d (down %d, up %d of which processor %d, undone %d) | last: %s%s%s | blocker %s | mean lag %.2f ms",
                current, minPercent, target, lastFps, lastGpuFrac * 100, lastRtCpu * 100, gain, 2.0 + upNeeded * 0.5,
                changes, downs, ups, upsCpu, reverts, lastReason,
                now < blacklistUntilNs
                        ? String.format(Locale.ROOT, " | no try for %.0f s", (blacklistUntilNs - now) / 1e9)
                        : "",
                now < cpuUpAllowedNs ? " | processor up rule paused" : "", blocker == null ? "none" : blocker,
                lagN == 0 ? 0 : lagSumMs / lagN);
    }

    private RenderScaleAuto() {
    }
}
