package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.neoforged.fml.util.thread.EffectiveSide;

/**
 * Optional coaster cart scan cache (see {@link TickControllerConfig#coasterScanCache}).
 *
 * <p>Version-attested mode (see {@link PlotVersions}): when the plot carries a version, entries are stored on the plot
 * itself and a hit requires an unchanged plot version, the current epoch, and an age below
 * {@link PlotVersions#safetyTicks()}. Some hits are checked against a fresh original scan; a mismatch (an ECART) is
 * logged and the entry is replaced.
 *
 * <p>Wall-clock mode: entries are kept per plot and block and expire after
 * {@link TickControllerConfig#coasterScanCacheTicks} ticks of 50 ms. On the server this mode is only used when
 * {@link PlotVersions#coastersExact()} holds; otherwise the original scan runs.
 */
public final class CoasterScanCache {

    /** A wall-clock entry: the result and the 50 ms tick it expires after. */
    private record Entry(long expiry, Object result) {
    }

    /**
     * Keyed by the plot object, weakly: a removed plot's whole table dies with it. Synchronized, and each per-plot
     * table is locked on access.
     */
    private static final Map<Object, Map<Object, Entry>> CACHE = Collections.synchronizedMap(new WeakHashMap<>());

    /** Bumped by {@link #clear}: versioned entries from an older epoch are stale. */
    private static volatile long epoch = 0;

    // Version-attested entry, stored in the plot's entry array.
    private record VersionedEntry(Object block, long version, long tick, long epoch, Object result) {
    }

    public static final AtomicLong V_HITS = new AtomicLong();
    public static final AtomicLong V_MISSES = new AtomicLong();
    public static final AtomicLong V_CHECKS = new AtomicLong();
    public static final AtomicLong V_ECARTS = new AtomicLong();
    /** Scans that went through the wall-clock path. */
    public static final AtomicLong LEGACY_CALLS = new AtomicLong();

    private static final AtomicLong CHECK_COUNTER = new AtomicLong();
    private static volatile Thread bypassThread;
    private static MethodHandle getPlot;

    private CoasterScanCache() {
    }

    private static long now() {
        // Uses monotonic 50 ms buckets, independent of the server's actual tick rate.
        return System.nanoTime() / 50_000_000L;
    }

    /**
     * The unexpired wall-clock entry for this plot and block, or {@code null}.
     */
    public static Object get(Object plot, Object block) {
        if (!TickControllerConfig.coasterScanCache) {
            return null;
        }
        Map<Object, Entry> byBlock = CACHE.get(plot);
        if (byBlock == null) {
            return null;
        }
        Entry e;
        synchronized (byBlock) {
            e = byBlock.get(block);
        }
        // Expiry is inclusive: a put in bucket t with 20 cache ticks stays valid through bucket t
        // + 20.
        return e != null && now() <= e.expiry ? e.result : null;
    }

    public static void put(Object plot, Object block, Object result) {
        // Null is never stored, since get uses null for a miss. A scan returning null always
        // reruns.
        if (!TickControllerConfig.coasterScanCache || result == null) {
            return;
        }
        long t = now();
        // The synchronized map's computeIfAbsent runs under its lock, so each plot gets one table.
        Map<Object, Entry> byBlock = CACHE.computeIfAbsent(plot, p -> new HashMap<>(4));
        synchronized (byBlock) {
            byBlock.put(block, new Entry(t + TickControllerConfig.coasterScanCacheTicks, result));
        }
    }

    public static void clear() {
        CACHE.clear();
        // Bumping the epoch invalidates every versioned entry without visiting each plot.
        epoch++;
    }

    /** Version-attested lookup: a {@link VersionedEntry} hit needs equality on the plot version and epoch and an age
     *  inside the safety window (see class doc); otherwise the original runs and a non-null result is stored. */
    private static <T> T scanVersioned(PlotVersionDuck plot, Object block, long version, Operation<T> original) {
        long tick = PlotVersions.serverTick();
        long ep = epoch;
        Object[] entries = (Object[]) plot.createTickController$scanEntries();
        VersionedEntry hit = null;
        if (entries != null) {
            for (Object o : entries) {
                VersionedEntry e = (VersionedEntry) o;
                // Blocks are matched by identity, not equals.
                if (e.block == block) {
                    hit = e;
                    break;
                }
            }
        }
        // The tick >= hit.tick test rejects entries stamped later than now, which happens when the
        // tick counter goes back.
        if (hit != null && hit.version == version && hit.epoch == ep
                && tick >= hit.tick && tick - hit.tick < PlotVersions.safetyTicks()) {
            V_HITS.incrementAndGet();
            // Only some hits are checked against a fresh scan.
            if (PlotVersions.checkNow(CHECK_COUNTER)) {
                V_CHECKS.incrementAndGet();
                // ECART = the cached result differs from a fresh original scan; the fresh result replaces the entry.
                T fresh = original.call(plot, block);
                if (!Objects.equals(fresh, hit.result)) {
                    long n = V_ECARTS.incrementAndGet();
                    CreateTickController.LOGGER.warn("[CTC] coaster scan cache ECART #{} (tick {}, plot version {}, block {}): cache {} / original {}",
                            n, tick, version, block, hit.result, fresh);
                    // The replacement carries the current tick, which restarts its age.
                    store(plot, block, new VersionedEntry(block, version, tick, ep, fresh));
                    return fresh;
                }
                if (V_CHECKS.get() == 1 || V_CHECKS.get() % 2000 == 0) {
                    CreateTickController.LOGGER.info("[CTC] coaster scan cache check: {} checks, {} ECART, "
                            + "{} hits, {} misses", V_CHECKS.get(), V_ECARTS.get(), V_HITS.get(), V_MISSES.get());
                }
            }
            return (T) hit.result;
        }
        V_MISSES.incrementAndGet();
        T result = original.call(plot, block);
        // Null results are not stored, so those scans always call the original.
        if (result != null) {
            store(plot, block, new VersionedEntry(block, version, tick, ep, result));
        }
        return result;
    }

    /** Copy-on-write swap of the plot's entry array. */
    private static void store(PlotVersionDuck plot, Object block, VersionedEntry entry) {
        // A published array is never written again; a replacement goes into a clone, so a reader
        // holding the old array sees it whole.
        Object[] old = (Object[]) plot.createTickController$scanEntries();
        int i = -1;
        if (old != null) {
            for (int k = 0; k < old.length; k++) {
                if (((VersionedEntry) old[k]).block == block) {
                    i = k;
                    break;
                }
            }
        }
        Object[] next;
        if (i >= 0) {
            next = old.clone();
            next[i] = entry;
        } else {
            int n = old == null ? 0 : old.length;
            // The array grows by one per block that has no entry yet, until the plot is evicted.
            next = new Object[n + 1];
            if (n > 0) {
                System.arraycopy(old, 0, next, 0, n);
            }
            next[n] = entry;
        }
        plot.createTickController$setScanEntries(next);
    }

    /**
     * Runs {@code body} with the cache bypassed on the current thread, so scans inside it always call the original.
     */
    public static <T> T uncached(Supplier<T> body) {
        // The previous value is restored in finally, so a nested uncached call leaves the outer
        // bypass in place.
        Thread previous = bypassThread;
        bypassThread = Thread.currentThread();
        try {
            return body.get();
        } finally {
            bypassThread = previous;
        }
    }

    public static <T> T scan(Object plot, Object block, Operation<T> original) {
        // Cache off, no plot, or this thread is inside uncached(): call the original.
        if (!TickControllerConfig.coasterScanCache || plot == null
                || bypassThread == Thread.currentThread()) {
            return original.call(plot, block);
        }
        // The versioned path needs both the option and exact coaster versions. A negative version
        // falls through.
        if (TickControllerConfig.coasterScanPlotVersion && PlotVersions.coastersExact()) {
            long version = PlotVersions.serverVersion(plot);
            if (version >= 0L) {
                return scanVersioned((PlotVersionDuck) plot, block, version, original);
            }
        }
        // The wall-clock path is not used on the server unless coaster plot versions are exact.
        if (!PlotVersions.coastersExact() && EffectiveSide.get().isServer()) {
            return original.call(plot, block);
        }
        LEGACY_CALLS.incrementAndGet();
        T cached = (T) get(plot, block);
        if (cached != null) {
            return cached;
        }
        T result = original.call(plot, block);
        put(plot, block, result);
        return result;
    }

    /** Set once the reflective plot lookup fails; eviction is then off. */
    private static boolean getPlotFailed = false;

    /**
     * Drops every cached entry of a sub-level's plot, both wall-clock and versioned.
     */
    public static void evictSubLevel(Object sub) {
        if (sub == null || getPlotFailed) {
            return;
        }
        try {
            if (getPlot == null) {
                Class<?> subLevelClass = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                Class<?> plotClass = Class.forName("dev.ryanhcode.sable.sublevel.plot.LevelPlot");
                // publicLookup finds only a public getPlot. The handle is resolved once and
                // reused.
                getPlot = MethodHandles.publicLookup().findVirtual(subLevelClass, "getPlot", MethodType.methodType(plotClass));
            }
            Object plot = getPlot.invoke(sub);
            if (plot != null) {
                // Skip taking the shared lock when there is nothing to remove.
                if (!CACHE.isEmpty()) {
                    CACHE.remove(plot);
                }
                if (plot instanceof PlotVersionDuck duck) {
                    // Null means no versioned entries, as scanVersioned and store read it.
                    duck.createTickController$setScanEntries(null);
                }
            }
        } catch (Throwable ignored) {
            // Eviction is off from here on; clear everything so no entry outlives a missed eviction.
            getPlotFailed = true;
            // Clearing also bumps the epoch, which invalidates every versioned entry.
            CoasterScanCache.clear();
        }
    }

    public static String stats() {
        return "coaster scans (plot version): " + V_HITS.get() + " hits, " + V_MISSES.get() + " misses, "
                + V_CHECKS.get() + " checks, " + V_ECARTS.get() + " ECART; wall-clock path calls: " + LEGACY_CALLS.get();
    }

    public static void resetStats() {
        V_HITS.set(0);
        V_MISSES.set(0);
        V_CHECKS.set(0);
        V_ECARTS.set(0);
        LEGACY_CALLS.set(0);
    }
}
