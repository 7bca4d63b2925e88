package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Caches the list of block entities that Loconautics collects for a
 * sub-level's plot, so the search is skipped while the entry is valid.
 *
 * Key = (serverPlot version + sub-level + epoch) + SAFETY WINDOW which
 * rescans fresh at worst every {@code plotCacheSafetyTicks}. Every
 * {@code plotCacheCheckEvery} hits, the original is run again and
 * compared with the cached list.
 */
public final class LoconauticsBlockEntityCache {

    private LoconauticsBlockEntityCache() {
    }

    /**
     * There is one entry per plot. Because sub is compared with ==, a call for another sub-level
     * misses and overwrites the slot.
     */
    private record Entry(Object sub, long version, long tick, long epoch, List<BlockEntity> list) {
    }

    /**
     * Every hit requires e.epoch to equal this value, so bumping it invalidates all entries
     * without visiting any plot.
     */
    private static volatile long epoch = 0;

    public static final AtomicLong HITS = new AtomicLong();
    public static final AtomicLong MISSES = new AtomicLong();
    public static final AtomicLong CHECKS = new AtomicLong();
    public static final AtomicLong ECARTS = new AtomicLong();

    private static final AtomicLong CHECK_COUNTER = new AtomicLong();

    /**
     * Hits skip the original except on an audit. Any other path calls the original exactly once.
     */
    public static List<BlockEntity> blockEntities(Object sub, Object plot,
                                                  Operation<List<BlockEntity>> original) {
        if (!TickControllerConfig.loconauticsBlockEntityCache) {
            return original.call(sub);
        }
        long version = PlotVersions.serverVersion(plot);
        if (version < 0) {
            return original.call(sub);
        }
        // serverVersion returns 0 or more only for a PlotVersionDuck, so this cast holds whenever
        // it is reached.
        PlotVersionDuck duck = (PlotVersionDuck) plot;
        long tick = PlotVersions.serverTick();
        // Epoch is read once, so the hit test and the stored entry use the same value even if
        // clear() runs meanwhile.
        long ep = epoch;

        // A hit needs the same sub-level by identity, the same plot version and epoch, and an age
        // under the window. For example, an entry stored at tick 100 with safetyTicks 20 hits
        // through tick 119 and misses at 120. A current tick below the stored one also misses.
        // With safetyTicks of 0 or less, nothing ever hits.
        if (duck.createTickController$locoEntry() instanceof Entry e
                && e.sub == sub && e.version == version && e.epoch == ep
                && tick >= e.tick && tick - e.tick < PlotVersions.safetyTicks()) {
            HITS.incrementAndGet();
            if (PlotVersions.checkNow(CHECK_COUNTER)) {
                // Audit: the cached list must be the very list the
                // original returns. Any other list → write a WARN,
                // store the fresh list and return it. The original
                // runs once here and its result is what we return.
                long checks = CHECKS.incrementAndGet();
                List<BlockEntity> fresh = original.call(sub);
                // The lists are compared by identity. An equal list in a new instance still counts
                // as an ECART and replaces the entry.
                if (fresh != e.list) {
                    long n = ECARTS.incrementAndGet();
                    CreateTickController.LOGGER.warn(
                            "[CTC] Loconautics block entity cache ECART #{} (tick {}, plot version {}): cache {} entries, original {} entries ({})",
                            n, tick, version, e.list.size(), fresh.size(),
                            fresh.equals(e.list) ? "same content, another list" : "different content");
                    remember(duck, sub, version, tick, ep, fresh);
                    return fresh;
                }
                // Logs on the first check and then every 2000th.
                if (checks == 1 || checks % 2000 == 0) {
                    CreateTickController.LOGGER.info(
                            "[CTC] Loconautics block entity cache check: {} checks, {} ECART, {} hits, {} misses",
                            checks, ECARTS.get(), HITS.get(), MISSES.get());
                }
            }
            return e.list;
        }
        MISSES.incrementAndGet();
        List<BlockEntity> list = original.call(sub);
        remember(duck, sub, version, tick, ep, list);
        return list;
    }

    // Caches the list only if it is non-null and references live
    // entities: a null or removed BlockEntity clears the entry instead.
    private static void remember(PlotVersionDuck duck, Object sub, long version, long tick,
                                 long ep, List<BlockEntity> list) {
        boolean clean = list != null;
        if (clean) {
            for (BlockEntity be : list) {
                if (be == null || be.isRemoved()) {
                    clean = false;
                    break;
                }
            }
        }
        // Storing null empties the slot, so the next call for this plot misses and rescans.
        duck.createTickController$setLocoEntry(clean ? new Entry(sub, version, tick, ep, list) : null);
    }

    /**
     * Old entries stay in their plot slots, but they can no longer match the new epoch.
     */
    public static void clear() {
        epoch++;
    }

    public static String stats() {
        return "Loconautics block entities: " + HITS.get() + " hits, "
                + MISSES.get() + " misses, " + CHECKS.get() + " checks, " + ECARTS.get() + " ECART";
    }

    /**
     * CHECK_COUNTER and epoch are not reset, so the audit cadence and cached entries carry on.
     */
    public static void resetStats() {
        HITS.set(0);
        MISSES.set(0);
        CHECKS.set(0);
        ECARTS.set(0);
    }
}
