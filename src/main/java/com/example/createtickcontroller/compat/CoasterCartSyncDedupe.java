package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Skips repeated coaster cart sync payloads for sub-levels whose plot version has not changed (see
 * {@link TickControllerConfig#coasterCartSyncDedupe}).
 *
 * <p>A sub-level is skipped only once both grace windows ({@link #GRACE_TICKS} server ticks and {@link #graceNanos()}
 * of real time) have passed since the last reason to send: the first call for the sub-level, a plot version change,
 * or a gap between consecutive calls. A player join restarts the window on every tracked sub-level.
 */
public final class CoasterCartSyncDedupe {

    /** Grace window in server ticks, from the system property {@code ctc.coasterSyncGraceTicks} (default 40). */
    public static final int GRACE_TICKS = Integer.getInteger("ctc.coasterSyncGraceTicks", 40);

    /** Real-time grace from {@code ctc.coasterSyncGraceMs} (default 2000 ms), in nanoseconds: server lag compresses
     *  ticks in wall-clock time, so a skip also needs this much real time to have passed. */
    public static final long GRACE_NANOS = Long.getLong("ctc.coasterSyncGraceMs", 2000L) * 1_000_000L;

    /**
     * MIN_VALUE starts make the first call differ from any non-negative version and from the
     * current or previous tick.
     */
    private static final class State {
        volatile long lastCallTick = Long.MIN_VALUE;
        volatile long version = Long.MIN_VALUE;
        volatile long reasonTick;
        volatile long reasonNanos;
    }

    // Keyed by sub-level uuid, not by the sub-level object, so no removed sub-level is kept alive by this map.
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    // Per thread: the sub-level and plot currently being handled, set by enter/exit.
    private static final class Candidate {
        UUID id;
        Object plot;
    }

    /**
     * Each thread gets its own candidate, so concurrent callers never see each other's sub-level.
     */
    private static final ThreadLocal<Candidate> CANDIDATE = ThreadLocal.withInitial(Candidate::new);

    // Tick of the last sweep of STATES.
    private static volatile long lastSweepTick = 0;

    public static final AtomicLong QUIET_PATH_CALLS = new AtomicLong();
    public static final AtomicLong SENT = new AtomicLong();
    public static final AtomicLong SKIPPED = new AtomicLong();
    public static final AtomicLong CHECKS = new AtomicLong();
    public static final AtomicLong ECARTS = new AtomicLong();
    private static final AtomicLong CHECK_COUNTER = new AtomicLong();

    private CoasterCartSyncDedupe() {
    }

    /**
     * The previous candidate, returned by {@link #enter} for the matching {@link #exit}.
     */
    public record Context(UUID id, Object plot) {
    }

    public static Context enter(UUID id, Object plot) {
        Candidate c = CANDIDATE.get();
        // Saving the outer candidate lets nested enter/exit pairs restore it. Pass exit the value
        // its matching enter returned.
        Context previous = new Context(c.id, c.plot);
        c.id = id;
        c.plot = plot;
        return previous;
    }

    public static void exit(Context previous) {
        Candidate c = CANDIDATE.get();
        c.id = previous.id();
        c.plot = previous.plot();
    }

    /**
     * The plot of the current candidate when {@code subNull} is set and {@code id} is that candidate's, else null.
     */
    public static Object quietPathPlot(UUID id, boolean subNull) {
        if (!subNull || id == null) {
            return null;
        }
        Candidate c = CANDIDATE.get();
        // A thread that never entered has a null id, so this returns null.
        return id.equals(c.id) ? c.plot : null;
    }

    /**
     * Example: the default 2000 ms with coasterScanCacheTicks 20 gives 2000 + 20 × 50 = 3000 ms.
     */
    static long graceNanos() {
        // The real-time grace plus the coaster scan cache expiry, at 50 ms per tick.
        return GRACE_NANOS + TickControllerConfig.coasterScanCacheTicks * 50_000_000L;
    }

    /**
     * Whether the payload for this sub-level must be sent on this call. Always true when the dedupe is off (which
     * also drops the tracked state) or when the plot version is unknown (negative); otherwise false only once both
     * grace windows have passed since the last reason to send.
     */
    public static boolean shouldSend(long tick, UUID id, Object plot) {
        // Dropping state while off means that, once re-enabled, every sub-level starts again with
        // a first-call reason.
        if (!TickControllerConfig.coasterCartSyncDedupe) {
            if (!STATES.isEmpty()) {
                STATES.clear();
            }
            return true;
        }
        QUIET_PATH_CALLS.incrementAndGet();
        long version = PlotVersions.serverVersion(plot);
        // An unknown version creates no state and is always sent.
        if (version < 0) {
            SENT.incrementAndGet();
            return true;
        }
        long nanos = System.nanoTime();
        State st = STATES.get(id);
        boolean reason = false;
        if (st == null) {
            st = new State();
            STATES.put(id, st);
            reason = true;
        }
        if (st.version != version) {
            reason = true;
        }
        // A call missing for even one tick counts as a reason. Example: the last call at tick 100
        // gives no reason at tick 101, but one at tick 102.
        if (st.lastCallTick != tick && st.lastCallTick != tick - 1) {
            reason = true;
        }
        st.version = version;
        st.lastCallTick = tick;
        if (reason) {
            st.reasonTick = tick;
            st.reasonNanos = nanos;
        }
        // Skipping needs both windows passed. With a reason at tick 1000 and 40 grace ticks, sends
        // continue through tick 1040.
        if (tick - st.reasonTick <= GRACE_TICKS || nanos - st.reasonNanos <= graceNanos()) {
            SENT.incrementAndGet();
            return true;
        }
        SKIPPED.incrementAndGet();
        return false;
    }

    /** Whether this call should run an exact check, as decided by {@link PlotVersions#checkNow}. */
    public static boolean checkNow() {
        return PlotVersions.checkNow(CHECK_COUNTER);
    }

    /**
     * Takes the result of a check on a skipped sub-level. A non-null {@code representative} is a cart block found
     * anyway (an ECART): the sub-level's state is dropped, a warning is logged, the payload counts as sent and true
     * is returned.
     */
    public static boolean checkSkip(UUID id, Object representative) {
        long checks = CHECKS.incrementAndGet();
        if (representative != null) {
            long n = ECARTS.incrementAndGet();
            CreateTickController.LOGGER.warn(
                    "[CTC] coaster cart sync dedupe ECART #{}: sub-level {} skipped but its plot has a cart block at {}", n, id, representative);
            // With the state gone, the next call is a first call, and sending resumes for a full
            // grace window.
            STATES.remove(id);
            // Turns the earlier skip into a send, keeping SENT + SKIPPED equal to
            // QUIET_PATH_CALLS.
            SKIPPED.decrementAndGet();
            SENT.incrementAndGet();
            return true;
        }
        // Logs the first check and every 2000th.
        if (checks == 1 || checks % 2000 == 0) {
            CreateTickController.LOGGER.info("[CTC] coaster cart sync dedupe check: {} checks, {} ECART; quiet path {} calls, {} sent, {} skipped",
                    checks, ECARTS.get(), QUIET_PATH_CALLS.get(), SENT.get(), SKIPPED.get());
        }
        return false;
    }

    /**
     * A player connected: restart the grace window on all tracked sub-levels so the new client receives the current
     * cart positions.
     */
    public static void onPlayerJoin() {
        // Uses PlotVersions' tick, the same clock the tick arguments of shouldSend are compared
        // with.
        long tick = PlotVersions.serverTick();
        long nanos = System.nanoTime();
        for (State st : STATES.values()) {
            st.reasonTick = tick;
            st.reasonNanos = nanos;
        }
    }

    /** Bounds the state map: a removed sub-level stops calling, and its entry is dropped by a later sweep. */
    public static void serverTick(long tick) {
        // At most one sweep per 1200 ticks, unless the tick went backwards.
        if (tick >= lastSweepTick && tick - lastSweepTick < 1200) {
            return;
        }
        // The sweep drops entries not called for more than 1200 ticks.
        lastSweepTick = tick;
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State st = it.next();
            if (st.lastCallTick < tick - 1200) { // one minute without a quiet-path call
                it.remove();
            }
        }
    }

    public static void clear() {
        STATES.clear();
        // With lastSweepTick back at 0, the next sweep happens once the tick reaches 1200.
        lastSweepTick = 0;
    }

    /** Status line with the counters. */
    public static String stats() {
        return "coaster cart sync: quiet path " + QUIET_PATH_CALLS.get() + " payloads, " + SENT.get() + " sent, "
                + SKIPPED.get() + " skipped; " + CHECKS.get() + " checks, " + ECARTS.get() + " ECART; "
                + STATES.size() + " tracked sub-levels (grace " + GRACE_TICKS + " ticks / " + graceNanos() / 1_000_000L + " ms)";
    }

    public static void resetStats() {
        QUIET_PATH_CALLS.set(0);
        SENT.set(0);
        SKIPPED.set(0);
        CHECKS.set(0);
        ECARTS.set(0);
    }
}
