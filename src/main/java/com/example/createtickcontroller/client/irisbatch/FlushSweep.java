/*
 * Decides whether two skip optimisations, the sweep skip and the empty ready-up skip, may run.
 * Each needs its runtime toggle on, no -D kill switch, no recorded mismatch, and readiness checks
 * that are reported through system properties and must all read "ok". sweepActive and
 * readyUpActive combine these gates and re-poll pending checks at most once a second. The sample
 * methods choose which decisions get verified, and the mismatch methods turn a feature off for the
 * session. Counters kept alongside are summarised by describe and appendReport and zeroed by
 * reset.
 */
package com.example.createtickcontroller.client.irisbatch;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlushSweep {
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    private FlushSweep() {}

    /**
     * Only an explicit "false", in any letter case, turns a feature off; an unset property
     * defaults to "true", so features start enabled.
     */
    private static boolean off(String p) {
        return "false".equalsIgnoreCase(System.getProperty(p, "true"));
    }

    private static final boolean KILL_ALL = off("ctc.irisFlush");
    /**
     * KILL_ALL forces both narrower kill switches on, so -Dctc.irisFlush=false disables the sweep
     * skip and the ready-up skip together.
     */
    private static final boolean KILL_SWEEP = KILL_ALL || off("ctc.irisFlush.sweep");
    private static final boolean KILL_READY = KILL_ALL || off("ctc.irisFlush.emptyReadyUp");

    public static volatile boolean sweepSkip = true;
    public static volatile boolean emptyReadyUpSkip = true;

    public static final String FBMBS_PROPERTY = "createtickcontroller.irisflush.fbmbs";
    public static final String SBB_PROPERTY = "createtickcontroller.irisflush.sbb";
    public static final String HOLDER_PROPERTY = "createtickcontroller.irisflush.holder";
    public static final String BBB_PROPERTY = "createtickcontroller.irisflush.bbb";

    /**
     * Cached checkState results: 0 means still pending and is polled again, while -1 and 1 stick
     * for the session.
     */
    private static int sweepReady;
    private static int readyUpReady;
    private static volatile boolean sweepBroken;
    private static volatile boolean readyUpBroken;

    public static final long MARGIN_MS = 20L;

    public static final int VERIFY_FIRST = 64;
    /**
     * Clamped to at least 1 so the modulo in the sample methods never divides by zero; a setting
     * of 0 behaves as 1 and samples every decision.
     */
    public static final int VERIFY_EVERY = Math.max(1, Integer.getInteger("ctc.irisFlush.verifyEvery", 256));

    public static final AtomicInteger ALLOC_GEN = new AtomicInteger();

    public static Object lastHolder;

    // counters, reset by reset()
    public static long flushes, flushDraws, flushTypes, emptyFlushes;
    public static long readyUps, readyUpSkipped, readyUpVerified;
    public static long sweepsFull, sweepsSkipped, sweepsVerified;
    public static long holdersWalked, touchedCleared, holdersDeleted;
    public static long sizeCached, sizeComputed;
    public static long maxHolders;

    private static long sinceNanos = System.nanoTime();
    private static long decisions, readyDecisions, sizeDecisions;
    private static boolean statusLogged;

    private static long sweepPendingNanos;
    private static long readyPendingNanos;

    // -1 = broken,0 = not found yet,1 = ok
    static int checkState(String... properties) {
        // Returns -1 at the first property holding anything other than "ok", even if an earlier
        // one was unset, otherwise 0 if any is unset, else 1; e.g. (ok, unset, ok, ok) gives 0 and
        // (unset, "x") gives -1.
        int r = 1;
        for (String p : properties) {
            String v = System.getProperty(p);
            if (v == null) r = 0;
            else if (!"ok".equals(v)) return -1;
        }
        return r;
    }

    public static boolean sweepActive() {
        // The toggle, kill switch and broken flag are tested before the cache, so any of them
        // turns the sweep off even after its checks have passed.
        if (!sweepSkip || KILL_SWEEP || sweepBroken) return false;
        int r = sweepReady;
        if (r == 0) {
            long now = System.nanoTime();
            // A timestamp of 0 marks the first poll, which always runs; a later poll within one
            // second of the previous one returns false without reading any property.
            if (sweepPendingNanos != 0 && now - sweepPendingNanos < 1_000_000_000L) return false;
            sweepPendingNanos = now;
            // all four checks must be ok; re-read at most once per second while pending
            sweepReady = r = checkState(FBMBS_PROPERTY, SBB_PROPERTY, HOLDER_PROPERTY, BBB_PROPERTY);
        }
        return r > 0;
    }

    public static boolean readyUpActive() {
        // Same gating as sweepActive, with its own cache and its own one-second poll timer.
        if (!emptyReadyUpSkip || KILL_READY || readyUpBroken) return false;
        int r = readyUpReady;
        if (r == 0) {
            long now = System.nanoTime();
            if (readyPendingNanos != 0 && now - readyPendingNanos < 1_000_000_000L) return false;
            readyPendingNanos = now;
            // only the fbmbs check is needed here
            readyUpReady = r = checkState(FBMBS_PROPERTY);
        }
        return r > 0;
    }

    // verify-window predicate, fires for the first 64 occurrences then every VERIFY_EVERY-th
    public static boolean sampleSweep() {
        // Counts every call, so with VERIFY_EVERY at 256, calls 1 to 64 return true, 65 to 255
        // return false, and then 256, 512 and so on return true.
        long d = ++decisions;
        return d <= VERIFY_FIRST || d % VERIFY_EVERY == 0;
    }

    public static boolean sampleReadyUp() {
        long d = ++readyDecisions;
        return d <= VERIFY_FIRST || d % VERIFY_EVERY == 0;
    }

    public static boolean sampleSize() {
        long d = ++sizeDecisions;
        return d <= VERIFY_FIRST || d % VERIFY_EVERY == 0;
    }

    public static void sweepMismatch(String what) {
        // Sets the flag and logs only on the first mismatch; the flag is never cleared, so
        // sweepActive returns false for the rest of the session.
        if (sweepBroken) return;
        sweepBroken = true;
        LOGGER.warn("[CTC] irisFlushSweepSkip: prediction failed ({}), turned off for this session", what);
    }

    public static void readyUpMismatch(String what) {
        if (readyUpBroken) return;
        readyUpBroken = true;
        LOGGER.warn("[CTC] irisFlushEmptyReadyUpSkip: prediction failed ({}), turned off for this session", what);
    }

    public static void countFlush(int draws, int types) {
        flushes++;
        flushDraws += draws;
        flushTypes += types;
        if (draws == 0) emptyFlushes++;
        // Logs the status line once, when the 20,000th flush is counted; anything thrown while
        // building or logging it is swallowed, so counting never throws.
        if (!statusLogged && flushes >= 20_000) {
            statusLogged = true;
            try { LOGGER.info("[CTC] {}", describe()); } catch (Throwable ignored) {}
        }
    }

    public static String describe() {
        return "irisFlush: sweepSkip=" + sweepSkip + (KILL_SWEEP ? " (-D off)" : "")
                + (sweepBroken ? " (BROKEN)" : "")
                + " checks " + state(FBMBS_PROPERTY) + "/" + state(SBB_PROPERTY) + "/"
                + state(HOLDER_PROPERTY) + "/" + state(BBB_PROPERTY)
                + ", emptyReadyUpSkip=" + emptyReadyUpSkip + (KILL_READY ? " (-D off)" : "")
                + (readyUpBroken ? " (BROKEN)" : "");
    }

    private static String state(String p) {
        String v = System.getProperty(p);
        return v == null ? "pending/off" : v;
    }

    public static void reset() {
        flushes = flushDraws = flushTypes = emptyFlushes = 0;
        readyUps = readyUpSkipped = readyUpVerified = 0;
        sweepsFull = sweepsSkipped = sweepsVerified = 0;
        holdersWalked = touchedCleared = holdersDeleted = 0;
        sizeCached = sizeComputed = maxHolders = 0;
        // Restarts the window that appendReport measures; the decision counters, the broken flags
        // and statusLogged keep their values.
        sinceNanos = System.nanoTime();
    }

    public static void appendReport(StringBuilder sb) {
        // Flooring the elapsed seconds at 1e-9 and the counts at 1 keeps every rate and average
        // finite, even right after reset.
        double s = Math.max(1e-9, (System.nanoTime() - sinceNanos) / 1e9);
        sb.append(describe()).append('\n');
        sb.append(String.format(Locale.ROOT,
            "over %.1f s: flushes %d (%.1f/s), empty %d, draws %d (%.1f/flush), render types %d (%.1f/flush)%n",
            s, flushes, flushes / s, emptyFlushes,
            flushDraws, (double) flushDraws / Math.max(1, flushes),
            flushTypes, (double) flushTypes / Math.max(1, flushes)));
        sb.append(String.format(Locale.ROOT,
            "readyUp %d (skipped empty %d, verified %d)%n",
            readyUps, readyUpSkipped, readyUpVerified));
        // Holders per walk divides by full plus verified walks because verified walks also add to
        // holdersWalked; e.g. 300 holders over 20 full and 10 verified walks prints 10.0.
        sb.append(String.format(Locale.ROOT,
            "builder clear steps: full walks %d (holders walked incl. verified walks %d, %.1f/walk, max %d), skipped %d (touched cleared %d), verified %d, holders deleted %d%n",
            sweepsFull, holdersWalked, (double) holdersWalked / Math.max(1, sweepsFull + sweepsVerified),
            maxHolders, sweepsSkipped, touchedCleared, sweepsVerified, holdersDeleted));
        sb.append(String.format(Locale.ROOT,
            "getAllocatedSize: cached %d, computed %d%n", sizeCached, sizeComputed));
    }
}
