package com.example.createtickcontroller.profiler;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.BlockDiag;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.SplittableRandom;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Per-block-entity tick profiler.
 *
 * <h3>Collection</h3>
 * Profiled BEs stamp their measured tick duration into fields exposed through
 * {@link Ticker} and register themselves in a per-thread {@code ThreadList}
 * (found via {@link ThreadLocal#get()}, no locking). At window close
 * {@link #publish} walks those lists, accumulates per-type / per-chunk /
 * per-position rows, hands every position to {@link BlockDiag}, and publishes
 * the results as snapshot lists.
 *
 * <h3>Sampling</h3>
 * Besides "is the window open", the profiler carries a sampling flag. Entities
 * are measured only on a randomly chosen fraction of ticks: on unsampled ticks
 * {@link #active} is false.
 *
 * <h3>Window boundaries</h3>
 * The window stays open while a client has touched the profiler within the
 * last minute (or while {@link #forcedMode} forces it). Closing resets the
 * accumulators and clears the snapshots.
 */
public class TickProfiler {

    /**
     * Counts every watched tick, measured or not. With the default sampling, about 10 measured
     * ticks fall in one window.
     */
    public static final int WINDOW_TICKS = 100;

    /** Default average ticks between two measured ("tracked") ticks. */
    public static final int DEFAULT_SAMPLE_EVERY = 10;

    /** Whether the current tick is a measured tick. Server-thread written; BE ticks read it. */
    public static volatile boolean active = false;
    /** Whether a window is currently open. Server-thread only. */
    private static volatile boolean watching = false;
    /** Override (null = follow demand). */
    public static volatile Boolean forcedMode = null;
    /** Last time a profile-polling client was seen (epoch ms). */
    private static volatile long lastTouchMs = 0;
    /**
     * Window generation. Every registered entry carries the epoch it was last
     * written in; publish() reads only current-epoch entries and
     * clearAccumulators() bumps the epoch, so stale entries are implicitly out
     * of the next window with no O(N) wipe on the server thread.
     */
    public static volatile int epoch = 1;
    /**
     * Set by every serverTick(); until the first call, onServerThread() is false on every thread.
     */
    private static Thread serverThread = null;

    public static boolean onServerThread() {
        return Thread.currentThread() == serverThread;
    }

    // ── Per-BE stats ─────────────────────────────────────────────────

    /** Persistent-BE contract. */
    public interface Ticker {
        long ctc$profNanos();
        int ctc$profTicks();
        long ctc$profMainNanos();
        int ctc$profMainTicks();
        // A registration counts for the window only while its epoch equals the
        // closing one; its BE supplies level, position and type at publish time.
        int ctc$profEpoch();
        BlockEntity ctc$profBlockEntity();
    }

    /**
     * One measuring thread's tick list. Only the owner thread writes
     * {@code items}/{@code size}/{@code epoch}; {@link #publish()} reads them at
     * window close under the {@link TickProfiler} monitor. A list whose epoch is
     * not the closing one is skipped before its items are read.
     */
    static final class ThreadList {
        /**
         * Captured in the ThreadLocal initializer, so this is the owning thread; publish() drops
         * the list once it is dead.
         */
        final Thread thread = Thread.currentThread();
        Ticker[] items = new Ticker[1024];
        /** Number of registered items. */
        volatile int size;
        /** Window generation these items belong to; publish skips a non-current list. */
        volatile int epoch;
    }

    /**
     * Copy-on-write lets threads add their lists without a lock while publish() iterates and
     * prunes.
     */
    private static final CopyOnWriteArrayList<ThreadList> THREAD_LISTS = new CopyOnWriteArrayList<>();

    private static final ThreadLocal<ThreadList> LOCAL = ThreadLocal.withInitial(() -> {
        ThreadList l = new ThreadList();
        THREAD_LISTS.add(l);
        return l;
    });

    /**
     * Register a BE in the calling thread's list for window {@code ep}. The
     * list is reset the first time it meets a new epoch. Returns false for
     * client-side BEs or BEs with no level.
     */
    public static boolean register(Ticker t, BlockEntity be, int ep) {
        Level level = be.getLevel();
        if (level == null || level.isClientSide()) return false;
        ThreadList l = LOCAL.get();
        int n = l.size;
        Ticker[] arr = l.items;
        if (l.epoch != ep) { // first registration in a new window: drop last window's entries
            // Nulling the old slots releases last window's tickers.
            Arrays.fill(arr, 0, Math.min(n, arr.length), null);
            n = 0;
            l.epoch = ep;
        }
        // Grows by doubling, e.g. 1024 to 2048, when the array is full.
        if (n == arr.length) arr = l.items = Arrays.copyOf(arr, n * 2);
        arr[n] = t;
        // The volatile size is written after the slot is filled, so a reader that sees the new
        // size also sees the stored item.
        l.size = n + 1;
        return true;
    }

    // ── Accumulation (server thread, inside publish()) ───────────────

    /** Cached simple class names. */
    private static final ClassValue<String> TYPE_NAMES = new ClassValue<>() {
        @Override protected String computeValue(Class<?> type) { return type.getSimpleName(); }
    };

    static final class MutStats {
        long nanos; int ticks;
        long mainNanos; int mainTicks;
        int count;
    }

    static final class PosAcc {
        int x, y, z; String type; long nanos; int ticks, mainTicks;
        /** The instance, handed to the diagnostics at publish time. */
        BlockEntity be;
    }

    static final class DimAgg {
        final String name;
        final Long2ObjectOpenHashMap<MutStats> chunks = new Long2ObjectOpenHashMap<>();
        final Long2IntOpenHashMap posIndex = new Long2IntOpenHashMap();
        final ArrayList<PosAcc> positions = new ArrayList<>();
        DimAgg(String name) { this.name = name; posIndex.defaultReturnValue(-1); }
    }

    private static final IdentityHashMap<Level, DimAgg> dims = new IdentityHashMap<>();

    // ── Wire snapshots ───────────────────────────────────────────────

    public record TypeSnap(String type, long nanos, int ticks, long mainNanos, int mainTicks, int mainInstances) {}
    public record ChunkSnap(String dim, int cx, int cz, long nanos, int blocks, long mainNanos) {}
    public record PosSnap(String dim, int x, int y, int z, String type, long nanos, int ticks) {}

    public static volatile List<TypeSnap> typeSnapshot = List.of();
    public static volatile List<ChunkSnap> chunkSnapshot = List.of();
    public static volatile List<PosSnap> posSnapshot = List.of();

    // ── Window lifecycle (server thread) ─────────────────────────────

    private static int ticksInWindow = 0;
    /** Measured ticks in the window; all rates divide by this, not the window size. */
    private static int sampledTicksInWindow = 0;
    /** Cap on published position rows. */
    private static final int MAX_POS_ENTRIES = 200_000;

    /** Measure this tick's persistent BEs? Server-thread only. */
    private static boolean measuringThisTick = false;
    /** Ticks until the next measured one. Server-thread only. */
    private static int ticksToNextSample = 1;
    private static final SplittableRandom RANDOM = new SplittableRandom();

    /**
     * Average ticks between two measured ("tracked") ticks. Bigger = cheaper on
     * the server thread, staler live data. Taken from the config, overridable
     * with {@code -Dctc.profiler.sampleEvery}, clamped to [1..100].
     */
    public static int sampleEvery() {
        int n = TickControllerConfig.profilerSampleEvery;
        String prop = System.getProperty("ctc.profiler.sampleEvery");
        if (prop != null) {
            try { n = Integer.parseInt(prop.trim()); } catch (NumberFormatException ignored) {}
        }
        // An unparsable property is ignored and the config value is kept; the result is always
        // 1..100.
        return Math.max(1, Math.min(100, n));
    }

    /**
     * Ticks until the next measured one, uniform on [lo..2n−lo] with
     * lo = ceil(n/2) (mean n). Randomized gaps avoid locking onto a periodic
     * cadence in the measured workload.
     */
    private static int nextGap() {
        int n = sampleEvery();
        // Example: n = 10 gives lo = 5 and hi = 15, a mean gap of 10; n = 3 gives 2..4; n = 1
        // gives 1..1, so every tick is measured.
        int lo = Math.max(1, (n + 1) / 2), hi = 2 * n - lo;
        return lo + RANDOM.nextInt(hi - lo + 1);
    }

    /** Call once per server tick (server thread). */
    public static void serverTick() {
        serverThread = Thread.currentThread();
        // A non-null forcedMode decides on its own, and touches are ignored. Otherwise the window
        // is open within 60 000 ms of the last touch. lastTouchMs starts at 0, so it stays closed
        // until a first touch().
        boolean shouldWatch = forcedMode != null
            ? forcedMode
            : (System.currentTimeMillis() - lastTouchMs) < 60_000;
        if (shouldWatch != watching) {
            watching = shouldWatch;
            if (!watching) {
                active = false;
                measuringThisTick = false;
                // With 1, the first decrement after reopening reaches 0, so that tick is measured.
                ticksToNextSample = 1; // first tick after reopening is measured
                clearAccumulators();
                typeSnapshot = List.of();
                chunkSnapshot = List.of();
                posSnapshot = List.of();
                // The closing tick counts toward no window and leaves active false.
                return;
            }
        }
        if (!watching) return;

        // Count only measured ticks: counting all window ticks here would
        // under-estimate every rate by the sample factor.
        if (measuringThisTick) sampledTicksInWindow++;
        // measuringThisTick still describes the tick that just ran, so that tick is counted before
        // publish() resets the counters.
        if (++ticksInWindow >= WINDOW_TICKS) publish();

        if (--ticksToNextSample <= 0) {
            ticksToNextSample = nextGap();
            measuringThisTick = true;
        } else {
            measuringThisTick = false;
        }
        // BE code reads only active, so it follows this tick's measuring decision.
        active = measuringThisTick;
    }

    private static DimAgg dimFor(Level level) {
        return dims.computeIfAbsent(level, l -> new DimAgg(l.dimension().location().toString()));
    }

    /** Walk the per-thread tick lists, build snapshots, run diagnostics, reset. */
    private static synchronized void publish() {
        final int closing = epoch; // registrations still carrying this epoch are this window's
        // Start from empty accumulators.
        for (DimAgg d : dims.values()) { d.chunks.clear(); d.posIndex.clear(); d.positions.clear(); }
        // Types are merged by simple name, so two classes with the same simple name share one row.
        // byClass only saves the name lookup per entity.
        HashMap<String, MutStats> types = new HashMap<>();
        IdentityHashMap<Class<?>, MutStats> byClass = new IdentityHashMap<>();
        Level lastLevel = null;
        DimAgg dim = null;
        for (ThreadList l : THREAD_LISTS) {
            // Removing during the loop is allowed because the copy-on-write list iterates over a
            // snapshot.
            if (!l.thread.isAlive()) { THREAD_LISTS.remove(l); continue; } // drop lists of dead threads
            if (l.epoch != closing) continue; // this thread hasn't registered in this window
            int n = l.size;
            Ticker[] arr = l.items;
            // size is read before items, so a grow between the two reads can give a size larger
            // than the array seen; the min keeps the loop inside the array.
            n = Math.min(n, arr.length);
            for (int i = 0; i < n; i++) {
                Ticker t = arr[i];
                if (t == null || t.ctc$profEpoch() != closing) continue;
                int ticks = t.ctc$profTicks();
                if (ticks == 0) continue; // not ticked in this window
                BlockEntity be = t.ctc$profBlockEntity();
                Level level = be.getLevel();
                if (level == null) continue;
                // Consecutive entries usually share a level, so the map lookup is skipped until
                // the level changes.
                if (level != lastLevel) { dim = dimFor(level); lastLevel = level; }

                long nanos = t.ctc$profNanos();
                long mainNanos = t.ctc$profMainNanos();
                int mainTicks = t.ctc$profMainTicks();

                Class<?> cls = be.getClass();
                MutStats ts = byClass.get(cls);
                if (ts == null) {
                    ts = types.computeIfAbsent(TYPE_NAMES.get(cls), k -> new MutStats());
                    byClass.put(cls, ts);
                }
                ts.nanos += nanos;
                ts.ticks += ticks;
                ts.mainNanos += mainNanos;
                ts.mainTicks += mainTicks;

                BlockPos pos = be.getBlockPos();
                // The arithmetic shift floors for negative coordinates, e.g. x = -1 maps to chunk
                // -1, not 0.
                long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
                MutStats cs = dim.chunks.get(chunkKey);
                if (cs == null) { cs = new MutStats(); dim.chunks.put(chunkKey, cs); }
                cs.nanos += nanos;
                cs.ticks += ticks;
                cs.mainNanos += mainNanos;
                cs.mainTicks += mainTicks;

                long posKey = pos.asLong();
                // -1 is the default return value set in DimAgg, meaning not yet seen.
                int idx = dim.posIndex.get(posKey);
                PosAcc p;
                if (idx < 0) {
                    p = new PosAcc();
                    p.x = pos.getX(); p.y = pos.getY(); p.z = pos.getZ();
                    p.type = TYPE_NAMES.get(cls);
                    p.be = be;
                    dim.posIndex.put(posKey, dim.positions.size());
                    dim.positions.add(p);
                    // count is the number of distinct positions in the chunk; it is published as
                    // ChunkSnap.blocks.
                    cs.count++;
                } else {
                    p = dim.positions.get(idx);
                }
                boolean wasMain = p.mainTicks > 0;
                p.nanos += nanos;
                p.ticks += ticks;
                p.mainTicks += mainTicks;
                // A position adds 1 to its type's instance count only when its mainTicks first
                // turns positive, so it is counted at most once per window.
                if (!wasMain && p.mainTicks > 0) types.get(p.type).count++;
            }
        }

        List<TypeSnap> typeList = new ArrayList<>(types.size());
        types.forEach((name, s) -> typeList.add(new TypeSnap(
            name, s.nanos, s.ticks, s.mainNanos, s.mainTicks, s.count)));

        List<ChunkSnap> chunkList = new ArrayList<>();
        List<PosSnap> posList = new ArrayList<>();
        // Positions are offered to the block diagnostics until the row cap is hit.
        BlockDiag.Collector diag = BlockDiag.collector();
        for (DimAgg d : dims.values()) {
            for (PosAcc p : d.positions) {
                // Each position is offered to the diagnostics before the cap check. The cap counts
                // rows across all dimensions, because posList is shared.
                diag.offer(p.be, p.nanos);
                // The diagnostics have already received the instance, so the row lets go of it.
                p.be = null; // don't keep the BE reachable
                if (posList.size() >= MAX_POS_ENTRIES) break;
                posList.add(new PosSnap(d.name, p.x, p.y, p.z, p.type, p.nanos, p.ticks));
            }
            for (var e : d.chunks.long2ObjectEntrySet()) {
                long key = e.getLongKey();
                MutStats s = e.getValue();
                chunkList.add(new ChunkSnap(d.name, ChunkPos.getX(key), ChunkPos.getZ(key),
                    s.nanos, s.count, s.mainNanos));
            }
            // The DimAgg entries stay keyed by level; only their contents are emptied for the next
            // window.
            d.chunks.clear();
            d.positions.clear();
            d.posIndex.clear();
        }
        // Pin the rate divisor for this window's snapshots.
        snapshotSampledTicks = Math.max(1, sampledTicksInWindow);

        // The diagnostics get the closing epoch, all window ticks and the measured-tick divisor.
        try { BlockDiag.publish(diag, closing, ticksInWindow, snapshotSampledTicks); }
        catch (Throwable ignored) {} // a diagnostic glitch must not break profiling

        typeSnapshot = typeList;
        chunkSnapshot = chunkList;
        posSnapshot = posList;
        // The epoch bump makes every thread list reset on its next registration.
        clearAccumulators();
    }

    private static synchronized void clearAccumulators() {
        // Retire this window; the epoch wraps to 1 instead of going non-positive.
        epoch = (epoch == Integer.MAX_VALUE) ? 1 : epoch + 1;
        ticksInWindow = 0;
        sampledTicksInWindow = 0;
    }

    // ── Client-facing backend info ───────────────────────────────────

    public static void touch() { lastTouchMs = System.currentTimeMillis(); }
    /**
     * This reports whether a window is open, not whether the current tick is measured.
     */
    public static boolean isActive() { return watching; }
    /** Measured ticks in the most recent window — the divisor the snapshots' rates use. */
    public static long getWindowLengthTicks() { return snapshotSampledTicks; }
    /**
     * Until the first publish this is DEFAULT_SAMPLE_EVERY.
     */
    private static volatile long snapshotSampledTicks = DEFAULT_SAMPLE_EVERY;

    // ── World-unload / clear ─────────────────────────────────────────

    /** Full reset: drop all accumulation state, clear snapshots, drop watching. */
    public static synchronized void clear() {
        clearAccumulators(); // epoch bump retires all registrations
        // Dropping dims releases the Level keys the identity map holds.
        dims.clear();
        typeSnapshot = List.of();
        chunkSnapshot = List.of();
        posSnapshot = List.of();
        active = false;
        // lastTouchMs is kept, so the next serverTick() reopens the window if a client touched it
        // within the last minute.
        watching = false;
        measuringThisTick = false;
        ticksToNextSample = 1;
    }
}
