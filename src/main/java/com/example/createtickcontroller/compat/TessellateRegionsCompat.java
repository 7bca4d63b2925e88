package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.profiler.TickProfiler;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional integration with Tessellate: builds a live map of its parallel "regions" — the unit of
 * parallel ticking — so the dashboard can show where the thread time really goes.
 *
 * <p>It follows each region's last parallel-tick cost and worker, reads the cells it owns, and
 * refreshes a published {@link Snapshot} about once a second while profiling is active. All Tessellate
 * access is reflective and guarded by {@link #resolve()}; if the API differs the view is disabled and
 * {@code available()} returns false.
 */
public final class TessellateRegionsCompat {

    private static final Logger LOGGER = LoggerFactory.getLogger("CreateTickController/TessellateRegions");
    /** Refresh the published snapshot roughly once a second (≈20 ticks). */
    private static final int INTERVAL_TICKS = 20;

    /** One region: id, main worker, tick divisor, mean cost, owned cells, entity and block entity counts. */
    public record RegionSnap(int id, int worker, int divisor, double ms, double beMs, int[] cells, int entities, int blockEntities) {}
    /** One split piece: part of [region] that worker [worker] ticked, with its measured cost. */
    public record SplitSnap(int region, int worker, double ms) {}
    /**
     * One level: cellBlocks is the cell edge in blocks. Orphan counts are -1 when unavailable, and
     * passMs is the mean per sampled tick.
     */
    public record DimSnap(String dim, int cellBlocks, List<RegionSnap> regions, List<SplitSnap> split,
                          int orphanEntities, int orphanBlockEntities, double passMs) {}

    /** One named timing line of the main-thread breakdown. */
    public record TimeItem(String key, String label, String help, double ms) {}
    /** One Tessellate phase counter delta: mean wall-clock per tick in the main section and summed on worker threads. */
    public record PhaseSnap(String key, double mainMs, double workerMs) {}
    /**
     * All times are means per tick over the window. workerBusyMs[i] is worker i, and mainWorkMs is
     * mspt minus the parallel wall, clamped at 0.
     */
    public record ThreadStats(int windowTicks, double mspt, double parallelWallMs, double[] workerBusyMs,
                              double mainRegionMs, double passMs, double mainWorkMs,
                              boolean phasesOk, List<PhaseSnap> phases, List<PhaseSnap> boundaries,
                              List<TimeItem> breakdown) {}

    /**
     * One published view: the tick it was built on, the parallel and degrade state, pool size,
     * mode, levels, thread stats, and the main-thread type lists.
     */
    public record Snapshot(long tick, boolean parallel, String degradeReason, int workers,
                           String mode, List<DimSnap> dims, ThreadStats threads,
                           List<String> mainBlockEntityTypes, List<String> mainEntityTypes) {}

    /**
     * Written only by publish and cleared on failure. volatile lets readers on other threads see
     * each new snapshot. Null means there is nothing to show yet.
     */
    public static volatile Snapshot snapshot = null;

    /** 0 = unknown, 1 = resolved, -1 = unavailable/unsupported. */
    private static int state = 0;

    private static Method index, parallelAllowed, degradeReason, poolSize, regionizer, regions, sectionShift;
    private static Method rid, sections, lastTick, lastBe, lastWorker, divisor, cellX, cellZ;
    private static Method stateFor, stateEntities, stateBlockEntities, orphanEntities, orphanBlockEntities;
    private static Method lastPassNanos; // LevelRegionIndex.lastEntityTickNanos()
    private static Method phaseSnapshots, phaseOf, phaseLabel, phMainNanos, phWorkerNanos; // PhaseStats
    private static Method boundarySnapshots, boundaryOf, boundaryLabel, bdMainNanos; // MainThreadBoundaries
    private static Field mainBeTypes, mainEntityTypes, remoteBeTypes, asyncLoops; // Tessellate static fields
    private static Method remoteIds; // ids() on the remoteBlockEntities field's type
    private static boolean phasesFailed, countsFailed, typesFailed;

    private static final class RegAcc {
        long nanos;          // tick + BE cost summed over snapshot samples
        long beNanos;        // BE-only part, summed
        long[] perWorker = new long[4]; // index = workerIndex + 1 (slot 0 = main/orphan), cost summed over samples
    }
    private static final class LevelAcc {
        final Map<Integer, RegAcc> regions = new HashMap<>();
        long passNanos; // summed LevelRegionIndex.lastEntityTickNanos over samples
    }

    // ---- per-tick accumulation (main thread) ----
    private static final IdentityHashMap<ServerLevel, LevelAcc> levels = new IdentityHashMap<>();
    private static long[] workerBusy = new long[4]; // index 0 = main, 1..N = workers (summed nanos)
    private static long wallNanos;        // Σ per-tick MAX over worker slots 1..N (true parallel wall-clock)
    private static long mainRegionNanos;  // Σ main-owned (orphan) region cost
    private static long passNanosAll;     // Σ LevelRegionIndex.lastEntityTickNanos over all levels
    private static int samples = 0;
    /**
     * Scratch slots for one level in one tick, laid out like workerBusy.
     */
    private static long[] tickWorker = new long[4];
    private static Map<String, long[]> prevPhases = null; // cumulative snapshot at the last publish
    private static Map<String, long[]> prevBoundaries = null;
    private static long prevCountersTick = -1;

    private TessellateRegionsCompat() {}

    public static boolean available() { return resolve(); }

    /** Called every server tick; accumulates each region's cost and periodically publishes a snapshot. */
    public static void serverTick(MinecraftServer server) {
        // Resets only when something was collected, so idle ticks with profiling off do no work.
        if (!TickProfiler.isActive()) { // profiling off: drop stale per-region accumulators (avoids a stale spike)
            if (samples != 0 || prevPhases != null) resetAccumulators();
            return;
        }
        if (!resolve()) return;
        try {
            // Clamped to at least one worker so slot arithmetic and the label "T0..T(pool-1)" stay
            // valid.
            int pool = Math.max(1, (Integer) poolSize.invoke(null));
            // prevPhases stays null while the phase API is unavailable, so this baseline is
            // retaken on every sampled tick in that case.
            if (prevPhases == null) {
                // Baseline the cumulative counters on the first sampled tick so the first card reports a
                // clean window delta instead of the whole run so far.
                prevPhases = readPhases();
                prevBoundaries = readBoundaries();
                prevCountersTick = server.getTickCount();
            }
            accumulateTick(server, pool);
            if (samples >= INTERVAL_TICKS) publish(server, pool);
        } catch (Throwable t) {
            // Sets state to -1, so every later resolve() call returns false and nothing is retried
            // until restart.
            state = -1; // disable so a single bad call doesn't spam the log
            snapshot = null;
            LOGGER.warn("[CTC] Tessellate region view disabled (API mismatch): {}", t.toString());
        }
    }

    private static void resetAccumulators() {
        levels.clear();
        Arrays.fill(workerBusy, 0L);
        passNanosAll = 0L;
        mainRegionNanos = 0L;
        wallNanos = 0L;
        samples = 0;
        prevBoundaries = null;
        prevPhases = null;
        prevCountersTick = -1;
    }

    private static void accumulateTick(MinecraftServer server, int pool) throws Throwable {
        // The arrays only ever grow, to pool + 1 slots. copyOf keeps the busy sums already
        // collected this window. tickWorker can simply be recreated because it is refilled for
        // every level.
        if (workerBusy.length < pool + 1) {
            workerBusy = Arrays.copyOf(workerBusy, pool + 1);
            tickWorker = new long[pool + 1];
        }
        for (ServerLevel level : server.getAllLevels()) {
            Object idx = index.invoke(null, level);
            if (idx == null) continue;
            // Keyed by level identity. Only levels with an index get an entry.
            LevelAcc la = levels.computeIfAbsent(level, k -> new LevelAcc());
            // Cleared for each level, so the max below never mixes slots from different levels in
            // the same tick.
            Arrays.fill(tickWorker, 0L);
            Object rz = regionizer.invoke(idx);
            @SuppressWarnings("unchecked") Collection<Object> regs = (Collection<Object>) regions.invoke(rz);
            for (Object r : regs) {
                long t = (long) lastTick.invoke(r);
                long be = (long) lastBe.invoke(r);
                int w = (int) lastWorker.invoke(r);
                // Worker indices inside [0, pool) map to slots 1..pool. Any other value, including
                // a negative index or one left over after the pool shrank, lands in slot 0 and is
                // counted as main-thread work. For example, with pool 4, worker 2 goes to slot 3
                // and worker -1 goes to slot 0.
                int slot = (w >= 0 && w < pool) ? w + 1 : 0;
                RegAcc ra = la.regions.computeIfAbsent((int) rid.invoke(r), k -> new RegAcc());
                ra.nanos += t + be;
                ra.beNanos += be;
                // perWorker starts with 4 slots, which covers pools of up to 3 workers. It is
                // widened to pool + 1 the first time a higher slot shows up.
                if (ra.perWorker.length <= slot) ra.perWorker = Arrays.copyOf(ra.perWorker, pool + 1);
                ra.perWorker[slot] += t + be;
                tickWorker[slot] += t + be;
            }
            // true wall-clock for this level's parallel pass = the longest worker slot, not the sum
            long max = 0L;
            // The wall-clock is the busiest worker slot for this level only, not the sum of all
            // slots. With slots of 3, 5 and 2 ms, the level adds 5 ms to wallNanos. Slot 0 is left
            // out because main-thread region work does not overlap the pool.
            for (int i = 1; i <= pool; i++) { workerBusy[i] += tickWorker[i]; if (tickWorker[i] > max) max = tickWorker[i]; }
            wallNanos += max;
            mainRegionNanos += tickWorker[0];
            workerBusy[0] += tickWorker[0]; // main-owned region work — fed into tickWorker[0] above
            if (lastPassNanos != null) {
                try {
                    long p = (long) lastPassNanos.invoke(idx);
                    la.passNanos += p;
                    passNanosAll += p;
                } catch (Throwable t) { lastPassNanos = null; /* unusable: stop calling it */ }
            }
        }
        samples++;
    }

    private static void publish(MinecraftServer server, int pool) throws Throwable {
        // At least 1, so a publish with no samples does not divide by zero.
        int n = Math.max(1, samples);
        List<DimSnap> dims = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            Object idx = index.invoke(null, level);
            if (idx == null) continue;
            LevelAcc la = levels.get(level);
            Object rz = regionizer.invoke(idx);
            int shift = (int) sectionShift.invoke(rz);
            List<RegionSnap> list = new ArrayList<>();
            List<SplitSnap> split = new ArrayList<>();
            // Iterates a copy of the region collection, so the loop does not walk the live
            // collection while calling into each region.
            for (Object r : new ArrayList<>((Collection<?>) regions.invoke(rz))) {
                LongSet set = (LongSet) sections.invoke(r);
                int[] cells = new int[set.size() * 2];
                int i = 0;
                // The i < cells.length bound keeps writes inside the array if the set yields more
                // cells than the size read when the array was allocated.
                for (LongIterator it = set.iterator(); it.hasNext() && i < cells.length; ) {
                    long c = it.nextLong();
                    cells[i++] = (int) cellX.invoke(null, c);
                    cells[i++] = (int) cellZ.invoke(null, c);
                }
                int id = (int) rid.invoke(r);
                RegAcc ra = la == null ? null : la.regions.get(id);
                double ms, beMs; int worker = (int) lastWorker.invoke(r);
                if (ra != null) {
                    // Window means are taken per sampled tick. For example, 40,000,000 ns over n =
                    // 20 samples gives 2.0 ms.
                    ms = ra.nanos / 1e6 / n;
                    beMs = ra.beNanos / 1e6 / n;
                    // best starts at -1, so the first positive slice always wins. The region is
                    // then credited to the slot holding most of its cost, where slot 0 becomes
                    // worker -1 (main). If no slice is positive, worker keeps the lastWorkerIndex
                    // read above.
                    long best = -1; // worker with the biggest slice this region (its "mainly" worker)
                    for (int s = 0; s < ra.perWorker.length; s++) {
                        if (ra.perWorker[s] <= 0) continue;
                        split.add(new SplitSnap(id, s - 1, ra.perWorker[s] / 1e6 / n));
                        if (ra.perWorker[s] > best) { best = ra.perWorker[s]; worker = s - 1; }
                    }
                } else {
                    long t = (long) lastTick.invoke(r);
                    long be = (long) lastBe.invoke(r);
                    ms = (t + be) / 1e6;
                    beMs = be / 1e6;
                }
                // Counts stay at -1 unless both the counts API resolved and no earlier call
                // failed. A null state means the region has no tracked state and counts as 0.
                int ents = -1, bes = -1; // -1 = unavailable (counts API missing/failed), not "0 entities"
                if (stateFor != null && !countsFailed) {
                    try {
                        Object st = stateFor.invoke(idx, r);
                        ents = st == null ? 0 : (int) stateEntities.invoke(st);
                        bes = st == null ? 0 : (int) stateBlockEntities.invoke(st);
                    } catch (Throwable t) { countsFailed = true; LOGGER.info("[CTC] Tessellate region entity counts unavailable: {}", t.toString()); }
                }
                list.add(new RegionSnap(id, worker, (int) divisor.invoke(r), ms, beMs, cells, ents, bes));
            }
            int oe = -1, ob = -1;
            if (orphanEntities != null && !countsFailed) {
                try { oe = (int) orphanEntities.invoke(idx); ob = (int) orphanBlockEntities.invoke(idx); }
                catch (Throwable t) { countsFailed = true; }
            }
            // Levels with no regions and no orphans are omitted. An orphan count of -1
            // (unavailable) also counts as nothing here.
            if (list.isEmpty() && oe <= 0 && ob <= 0) continue;
            // Cell edge in blocks, where one section is 16 blocks. A shift of 0 gives 16 and a
            // shift of 2 gives 64.
            dims.add(new DimSnap(level.dimension().location().toString(), 16 << shift, list, split,
                    oe, ob, la == null ? 0 : la.passNanos / 1e6 / n));
        }
        double[] busy = new double[pool];
        // busy[i] belongs to worker i and is read from slot i + 1. Slots missing from a shorter
        // workerBusy read as 0.
        for (int i = 0; i < pool; i++) busy[i] = (i + 1 < workerBusy.length ? workerBusy[i + 1] : 0L) / 1e6 / n;
        double wall = wallNanos / 1e6 / n;
        // Mean tick time over the window, read from the server's own tick-time buffer.
        double mspt = windowMspt(server, n);
        // Main-thread work = tick time not covered by the parallel wall-clock.
        double mainWork = Math.max(0, mspt - wall);

        // Per-tick deltas of Tessellate's phase / boundary wall-clock counters, accumulated across the
        // whole window, then averaged per tick.
        long now = server.getTickCount();
        // The counter window is measured in server ticks since the last baseline, which can differ
        // from the n sampled ticks. The minimum of 1 keeps the division defined.
        long ticks = Math.max(1, now - prevCountersTick);
        Map<String, long[]> curPhases = readPhases();
        Map<String, long[]> curBoundaries = readBoundaries();
        List<PhaseSnap> phases = deltas(prevPhases, curPhases, ticks);
        List<PhaseSnap> boundaries = deltas(prevBoundaries, curBoundaries, ticks);
        // The baseline rolls forward at every publish, so the next window's deltas start here.
        // These maps are not cleared with the accumulators below.
        prevPhases = curPhases;
        prevBoundaries = curBoundaries;
        prevCountersTick = now;
        // Null whenever either the previous or the current phase read was unavailable.
        boolean phasesOk = phases != null;

        // Main-thread breakdown: the parallel worker-pool wall, then the main-thread phase lines, then
        // the unattributed rest of the tick.
        List<TimeItem> breakdown = new ArrayList<>();
        breakdown.add(new TimeItem("parallel", "Phase parall\u00e8le des r\u00e9gions",
                "les threads T0..T" + (pool - 1) + " tickent les r\u00e9gions en m\u00eame temps ; dure autant que le plus lent", wall));
        double sumMain = 0;
        if (phasesOk) {
            // Phases not listed in MAIN_PHASES get no line of their own, and their time ends up
            // inside the "rest" residual.
            for (String[] p : MAIN_PHASES) {
                PhaseSnap ps = find(phases, p[0]);
                double ms = ps == null ? 0 : ps.mainMs();
                sumMain += ms;
                breakdown.add(new TimeItem("main:" + p[0], p[1], p[2], ms));
            }
        } else if (passNanosAll > 0) {
            // Phase counters unavailable: fall back to a single line for the pass time beyond the
            // parallel wall-clock.
            double serialEnd = Math.max(0, passNanosAll / 1e6 / n - wall);
            sumMain += serialEnd;
            breakdown.add(new TimeItem("main:pass", "Fin de passe Tessellate (principal)",
                    "BE et entit\u00e9s hors r\u00e9gion, travail renvoy\u00e9 au principal (compteurs de phases Tessellate illisibles)",
                    serialEnd));
        }
        breakdown.add(new TimeItem("rest", "Reste du tick principal (chunks, joueurs, Sable, mods\u2026)",
                "tout ce que Tessellate ne d\u00e9coupe pas : chargement/envoi des chunks, suivi des entit\u00e9s, r\u00e9seau, physique Sable, autres mods",
                Math.max(0, mspt - wall - sumMain)));
        snapshot = new Snapshot(now, (Boolean) parallelAllowed.invoke(null),
                (String) degradeReason.invoke(null), pool, readMode(), dims,
                new ThreadStats(n, mspt, wall, busy, mainRegionNanos / 1e6 / n, passNanosAll / 1e6 / n, mainWork,
                        phasesOk, phases == null ? List.of() : phases, boundaries == null ? List.of() : boundaries,
                        breakdown),
                readMainBlockEntityTypes(), readMainEntityTypes());
        // Per-window sums start over after each publish. tickWorker needs no reset because it is
        // cleared per level.
        levels.clear();
        Arrays.fill(workerBusy, 0L);
        passNanosAll = 0L;
        mainRegionNanos = 0L;
        wallNanos = 0L;
        samples = 0;
    }

    /**
     * Main-thread phases of Tessellate shown in the breakdown: phase label, display label, help text.
     * Any other phase ends up in the "rest" line.
     */
    private static final String[][] MAIN_PHASES = {
            {"block-entities", "BE hors r\u00e9gion (principal)",
                    "block entities qui n'appartiennent \u00e0 aucune r\u00e9gion, tick\u00e9s par le principal apr\u00e8s la phase parall\u00e8le"},
            {"deferred-commits", "Travail renvoy\u00e9 au principal",
                    "BE/entit\u00e9s r\u00e9serv\u00e9s au principal (logistique Create, trains\u2026 via regionsafe), sons, ajouts d'entit\u00e9s demand\u00e9s par les r\u00e9gions"},
            {"entities", "Entit\u00e9s hors r\u00e9gion (principal)",
                    "mobs, objets, joueurs hors de toute r\u00e9gion (pathfinding compris)"},
            {"chunks", "Chunks hors r\u00e9gion",
                    "m\u00e9t\u00e9o, random ticks (pousse, feu\u2026) des chunks sans r\u00e9gion"},
            {"spawning", "Spawn naturel (principal)",
                    "pr\u00e9paration et apparition des mobs"},
            {"scheduled", "Ticks programm\u00e9s hors r\u00e9gion",
                    "redstone, fluides, blocs programm\u00e9s hors r\u00e9gion"},
            {"block-events", "\u00c9v\u00e9nements de blocs (principal)",
                    "pistons, coffres, cloches\u2026 hors r\u00e9gion"},
    };

    /**
     * A missing key returns null, which the breakdown shows as 0 ms.
     */
    private static PhaseSnap find(List<PhaseSnap> list, String key) {
        for (PhaseSnap p : list) if (p.key().equals(key)) return p;
        return null;
    }

    /** Per-tick deltas of two cumulative [mainNanos, workerNanos] maps keyed by label, over {@code ticks}. */
    private static List<PhaseSnap> deltas(Map<String, long[]> prev, Map<String, long[]> cur, long ticks) {
        // Null, not an empty list, when either side is missing. publish treats that as "phases
        // unavailable".
        if (prev == null || cur == null) return null;
        List<PhaseSnap> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : cur.entrySet()) {
            long[] c = e.getValue();
            long[] p = prev.get(e.getKey());
            // A label with no previous entry counts its whole cumulative value. A negative delta,
            // where the counter was reset, falls back to the current value. For example, prev 500
            // and cur 200 gives 200, not -300.
            long dm = p != null ? c[0] - p[0] : c[0]; // counter went backwards → count from zero
            long dw = p != null ? c[1] - p[1] : c[1];
            if (dm < 0) dm = c[0];
            if (dw < 0) dw = c[1];
            out.add(new PhaseSnap(e.getKey(), dm / 1e6 / ticks, dw / 1e6 / ticks));
        }
        return out;
    }

    /**
     * ms/tick mean over the last min(n, buffer length - 1) ticks of the server's own tick-time ring
     * buffer, skipping unwritten slots (== 0).
     */
    private static double windowMspt(MinecraftServer server, int n) {
        try {
            long[] times = server.getTickTimesNanos();
            int len = times.length, tick = server.getTickCount();
            long sum = 0; int count = 0;
            // Walks back from tick - 1, never reading slot tick, and reads at most len - 1 slots.
            // For example, with len 100 and n 20, it reads the 20 slots before the current one.
            // Zero slots, meaning not yet written, are skipped.
            for (int k = 1; k <= Math.min(n, len - 1); k++) {
                long t = times[Math.floorMod(tick - k, len)];
                if (t > 0) { sum += t; count++; }
            }
            if (count > 0) return sum / 1e6 / count;
        } catch (Throwable ignored) {}
        return DynamicTickController.getLastMspt(); // no samples / API missing: last completed tick
    }

    /** Cumulative [mainNanos, workerNanos] per phase label, or null if the phase API is unavailable. */
    private static Map<String, long[]> readPhases() {
        if (phaseSnapshots == null || phasesFailed) return null;
        try {
            Map<String, long[]> out = new LinkedHashMap<>();
            for (Object s : (List<?>) phaseSnapshots.invoke(null)) {
                String label = (String) phaseLabel.invoke(phaseOf.invoke(s));
                out.put(label, new long[]{(long) phMainNanos.invoke(s), (long) phWorkerNanos.invoke(s)});
            }
            return out; // empty = no samples yet this window (publish treats it as a neutral delta)
        } catch (Throwable t) {
            phasesFailed = true;
            LOGGER.info("[CTC] Tessellate phase counters unavailable: {}", t.toString());
            return null;
        }
    }

    /** Cumulative main-thread nanos per boundary label, or null if the boundary API is unavailable. */
    private static Map<String, long[]> readBoundaries() {
        // A phase-API failure also switches this off, because both share the phasesFailed flag.
        if (boundarySnapshots == null || phasesFailed) return null;
        try {
            Map<String, long[]> out = new LinkedHashMap<>();
            for (Object s : (List<?>) boundarySnapshots.invoke(null)) {
                String label = (String) boundaryLabel.invoke(boundaryOf.invoke(s));
                out.put(label, new long[]{(long) bdMainNanos.invoke(s), 0L});
            }
            return out;
        } catch (Throwable t) {
            // Only the boundary read is disabled here. phasesFailed is left untouched so the phase
            // read keeps working.
            boundarySnapshots = null; // boundary API broken: keep the phase counters alive
            LOGGER.info("[CTC] Tessellate boundary counters unavailable: {}", t.toString());
            return null;
        }
    }

    /** Whether Tessellate runs its async region loops (false = the staged pipeline). */
    public static boolean asyncRegionLoops() {
        if (!resolve()) return false;
        // A missing config field reads as async here. readMode below reports the same case as
        // "staged".
        try { return asyncLoops == null || asyncLoops.getBoolean(null); }
        catch (Throwable t) { return true; } // unreadable: assume async
    }

    private static String readMode() {
        try { return (asyncLoops != null && asyncLoops.getBoolean(null)) ? "async" : "staged"; }
        catch (Throwable t) { return "?"; }
    }

    /**
     * Block entity types Tessellate keeps on the main thread, by registry id, plus the ids added by its
     * config (suffixed with " (config)").
     */
    private static List<String> readMainBlockEntityTypes() {
        if (typesFailed || mainBeTypes == null) return List.of();
        // TreeSet sorts the ids and drops duplicates, so the list order is stable between
        // snapshots.
        TreeSet<String> out = new TreeSet<>();
        try {
            for (Object t : new ArrayList<>((Collection<?>) mainBeTypes.get(null))) {
                ResourceLocation key = BuiltInRegistries.BLOCK_ENTITY_TYPE
                        .getKey((BlockEntityType<?>) t);
                // Falls back to toString() for a type with no registry key, so every type still
                // appears.
                out.add(key == null ? t.toString() : key.toString());
            }
            // Config-added exclusions tick on the main thread too; suffixed so the user knows it is their own addition.
            if (remoteBeTypes != null && remoteIds != null) {
                Object cfg = remoteBeTypes.get(null);
                if (cfg != null) for (Object id : new ArrayList<>((Collection<?>) remoteIds.invoke(cfg)))
                    out.add(id + " (config)");
            }
        } catch (Throwable t) {
            typesFailed = true; // API drift: drop the section, keep the view
            LOGGER.info("[CTC] Tessellate main-thread type list unavailable: {}", t.toString());
        }
        return new ArrayList<>(out);
    }

    /** Entity types Tessellate ticks on the main thread instead of in the parallel region pass, by registry id. */
    private static List<String> readMainEntityTypes() {
        if (typesFailed || mainEntityTypes == null) return List.of();
        TreeSet<String> out = new TreeSet<>();
        try {
            for (Object t : new ArrayList<>((Collection<?>) mainEntityTypes.get(null))) {
                ResourceLocation key = BuiltInRegistries.ENTITY_TYPE
                        .getKey((EntityType<?>) t);
                out.add(key == null ? t.toString() : key.toString());
            }
        } catch (Throwable t) {
            typesFailed = true;
        }
        return new ArrayList<>(out);
    }

    /**
     * JSON shape: {available, tick, parallel, degradeReason, workers, mode,
     * dims:[{dim,cellBlocks,regions:[[id,worker,divisor,ms,beMs,cellsFlat[x,z,...],entities,blockEntities]],
     * split:[[region,worker,ms]],orphanEntities,orphanBlockEntities,passMs}], threads:{windowTicks,mspt,
     * parallelWallMs,workerBusyMs[],workerUtil[%],mainWorkMs,mainRegionMs,passMs,phasesOk,
     * phases:[{key,mainMs,workerMs}],boundaries:[{key,ms}],breakdown:[{key,label,help,ms}]},
     * mainBlockEntityTypes:[id,...], mainEntityTypes:[id,...]}
     *
     * breakdown = the main-thread timeline: a "parallel" line for the worker-pool wall, main-only phase
     * lines for the main-thread tail, and a "rest" residual.
     */
    public static Map<String, Object> toJson() {
        Map<String, Object> out = new LinkedHashMap<>();
        // The volatile field is read once, so the whole response comes from a single snapshot even
        // if a publish happens meanwhile.
        Snapshot s = snapshot;
        out.put("available", available());
        if (s == null) return out;
        out.put("tick", s.tick());
        out.put("parallel", s.parallel());
        out.put("degradeReason", s.degradeReason());
        out.put("workers", s.workers());
        out.put("mode", s.mode());
        List<Map<String, Object>> dims = new ArrayList<>();
        for (DimSnap d : s.dims()) {
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("dim", d.dim());
            dm.put("cellBlocks", d.cellBlocks());
            List<Object[]> rs = new ArrayList<>();
            for (RegionSnap r : d.regions()) {
                rs.add(new Object[]{r.id(), r.worker(), r.divisor(),
                        r2(r.ms()), r2(r.beMs()), r.cells(), r.entities(), r.blockEntities()});
            }
            dm.put("regions", rs);
            List<Object[]> sp = new ArrayList<>();
            for (SplitSnap x : d.split()) {
                // Slices under 0.005 ms are dropped because r2 would show them as 0.00.
                if (x.ms() >= 0.005) sp.add(new Object[]{x.region(), x.worker(), r2(x.ms())});
            }
            dm.put("split", sp);
            dm.put("orphanEntities", d.orphanEntities());
            dm.put("orphanBlockEntities", d.orphanBlockEntities());
            dm.put("passMs", r2(d.passMs()));
            dims.add(dm);
        }
        out.put("dims", dims);
        ThreadStats t = s.threads();
        Map<String, Object> th = new LinkedHashMap<>();
        th.put("windowTicks", t.windowTicks());
        th.put("mspt", r2(t.mspt()));
        th.put("parallelWallMs", r2(t.parallelWallMs()));
        double[] busy = t.workerBusyMs();
        List<Double> b = new ArrayList<>();
        List<Double> util = new ArrayList<>();
        for (double v : busy) {
            b.add(r2(v));
            // Utilisation is the worker's busy time as a percentage of the parallel wall, with one
            // decimal. For example, 3.3 ms busy against a 5 ms wall gives 66.0. Walls at or below
            // 0.001 ms report 0.
            util.add(t.parallelWallMs() > 0.001 ? Math.round(1000.0 * v / t.parallelWallMs()) / 10.0 : 0.0);
        }
        th.put("workerBusyMs", b);
        th.put("workerUtil", util);
        th.put("mainWorkMs", r2(t.mainWorkMs()));
        th.put("mainRegionMs", r2(t.mainRegionMs()));
        th.put("passMs", r2(t.passMs()));
        th.put("phasesOk", t.phasesOk());
        List<Map<String, Object>> ph = new ArrayList<>();
        for (PhaseSnap p : t.phases()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", p.key());
            m.put("mainMs", Math.round(p.mainMs() * 1000) / 1000.0);
            m.put("workerMs", Math.round(p.workerMs() * 1000) / 1000.0);
            ph.add(m);
        }
        th.put("phases", ph);
        List<Map<String, Object>> bd = new ArrayList<>();
        for (PhaseSnap p : t.boundaries()) {
            // Boundaries under 0.0005 ms are dropped because three-decimal rounding would show
            // them as 0.000.
            if (p.mainMs() < 0.0005) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", p.key());
            m.put("ms", Math.round(p.mainMs() * 1000) / 1000.0);
            bd.add(m);
        }
        th.put("boundaries", bd);
        List<Map<String, Object>> br = new ArrayList<>();
        for (TimeItem i : t.breakdown()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", i.key());
            m.put("label", i.label());
            m.put("help", i.help());
            m.put("ms", Math.round(i.ms() * 1000) / 1000.0);
            br.add(m);
        }
        th.put("breakdown", br);
        out.put("threads", th);
        out.put("mainBlockEntityTypes", s.mainBlockEntityTypes());
        out.put("mainEntityTypes", s.mainEntityTypes());
        return out;
    }

    /**
     * Rounds to two decimals, so 1.236 becomes 1.24.
     */
    private static double r2(double v) { return Math.round(v * 100.0) / 100.0; }

    /**
     * The outcome is cached in state. The first block is required and any failure there disables
     * the view. Each group after it is optional, fails on its own, and leaves state at 1.
     */
    private static boolean resolve() {
        if (state != 0) return state == 1;
        // Checking the mod list first avoids any class lookup when Tessellate is absent.
        if (!ModList.get().isLoaded("tessellate")) { state = -1; return false; }
        ClassLoader cl = TessellateRegionsCompat.class.getClassLoader();
        try {
            // initialize = false, so the lookups here do not run Tessellate's static initialisers.
            Class<?> tracker = Class.forName("org.texboobcat.tessellate.region.RegionTracker", false, cl);
            Class<?> workers = Class.forName("org.texboobcat.tessellate.region.RegionWorkers", false, cl);
            Class<?> lri = Class.forName("org.texboobcat.tessellate.region.LevelRegionIndex", false, cl);
            Class<?> rzc = Class.forName("org.texboobcat.tessellate.region.Regionizer", false, cl);
            Class<?> region = Class.forName("org.texboobcat.tessellate.region.Region", false, cl);
            Class<?> pos = Class.forName("org.texboobcat.tessellate.region.RegionSectionPos", false, cl);
            index = tracker.getMethod("index", ServerLevel.class);
            parallelAllowed = tracker.getMethod("parallelAllowed");
            degradeReason = tracker.getMethod("degradeReason");
            poolSize = workers.getMethod("poolSize");
            regionizer = lri.getMethod("regionizer");
            regions = rzc.getMethod("regions");
            sectionShift = rzc.getMethod("sectionShift");
            rid = region.getMethod("id");
            sections = region.getMethod("sections");
            lastTick = region.getMethod("lastTickNanos");
            lastBe = region.getMethod("lastBlockEntityNanos");
            lastWorker = region.getMethod("lastWorkerIndex");
            divisor = region.getMethod("tickDivisor");
            cellX = pos.getMethod("x", long.class);
            cellZ = pos.getMethod("z", long.class);
            state = 1;
            LOGGER.info("[CTC] Tessellate detected: live region view available on the dashboard");
        } catch (Throwable t) {
            state = -1;
            LOGGER.warn("[CTC] Tessellate region view unavailable (API mismatch): {}", t.toString());
            return false;
        }
        // Per-region entity counts: optional API — failure just hides the counters, the region view
        // itself still works.
        try {
            Class<?> lri = Class.forName("org.texboobcat.tessellate.region.LevelRegionIndex", false, cl);
            Class<?> region = Class.forName("org.texboobcat.tessellate.region.Region", false, cl);
            Class<?> rts = Class.forName("org.texboobcat.tessellate.region.RegionTickState", false, cl);
            stateFor = lri.getMethod("stateFor", region);
            stateEntities = rts.getMethod("entityCount");
            stateBlockEntities = rts.getMethod("blockEntityCount");
            orphanEntities = lri.getMethod("orphanEntityCount");
            orphanBlockEntities = lri.getMethod("orphanBlockEntityCount");
        } catch (Throwable t) {
            // Clearing these two is enough, because they are the fields publish checks before
            // using the counts API.
            orphanEntities = null; // counters stay unavailable; never fatal
            stateFor = null;
            LOGGER.info("[CTC] Tessellate region entity counts unavailable: {}", t.toString());
        }
        try { // per-level pass time: optional
            lastPassNanos = Class.forName("org.texboobcat.tessellate.region.LevelRegionIndex", false, cl)
                    .getMethod("lastEntityTickNanos");
        } catch (Throwable t) { lastPassNanos = null; }
        try { // phase counters: optional
            Class<?> ps = Class.forName("org.texboobcat.tessellate.region.PhaseStats", false, cl);
            Class<?> psSnap = Class.forName("org.texboobcat.tessellate.region.PhaseStats$Snapshot", false, cl);
            Class<?> psPhase = Class.forName("org.texboobcat.tessellate.region.PhaseStats$Phase", false, cl);
            phaseSnapshots = ps.getMethod("snapshots");
            phaseOf = psSnap.getMethod("phase");
            phMainNanos = psSnap.getMethod("mainNanos");
            phWorkerNanos = psSnap.getMethod("workerNanos");
            phaseLabel = psPhase.getMethod("label");
            // boundary counters: the other main-thread slices of the tick
            Class<?> mb = Class.forName("org.texboobcat.tessellate.region.MainThreadBoundaries", false, cl);
            Class<?> mbSnap = Class.forName("org.texboobcat.tessellate.region.MainThreadBoundaries$Snapshot", false, cl);
            Class<?> mbB = Class.forName("org.texboobcat.tessellate.region.MainThreadBoundaries$Boundary", false, cl);
            boundarySnapshots = mb.getMethod("snapshots");
            boundaryOf = mbSnap.getMethod("boundary");
            bdMainNanos = mbSnap.getMethod("mainNanos");
            boundaryLabel = mbB.getMethod("label");
        } catch (Throwable t) {
            // This also disables the boundary counters, since readBoundaries checks the same flag.
            phasesFailed = true; // never fatal
            LOGGER.info("[CTC] Tessellate phase counters unavailable: {}", t.toString());
        }
        try { // main-thread type lists
            Class<?> api = Class.forName("org.texboobcat.tessellate.api.TessellateApi", false, cl);
            mainBeTypes = api.getDeclaredField("MAIN_THREAD_BLOCK_ENTITY_TYPES");
            // The type-list fields are read with setAccessible, so the lookup here uses
            // getDeclaredField.
            mainBeTypes.setAccessible(true);
            mainEntityTypes = api.getDeclaredField("MAIN_THREAD_ENTITY_TYPES");
            mainEntityTypes.setAccessible(true);
            try { // config-added exclusions: optional
                remoteBeTypes = api.getDeclaredField("remoteBlockEntities");
                remoteBeTypes.setAccessible(true);
                remoteIds = remoteBeTypes.getType().getDeclaredMethod("ids");
                remoteIds.setAccessible(true);
            } catch (Throwable t) { remoteBeTypes = null; remoteIds = null; }
        } catch (Throwable t) {
            typesFailed = true; // type lists stay empty; the rest of the view is unaffected
            LOGGER.info("[CTC] Tessellate main-thread type list unavailable: {}", t.toString());
        }
        try { // asyncRegionLoops: async loop vs staged pipeline
            asyncLoops = Class.forName("org.texboobcat.tessellate.Config", false, cl).getField("asyncRegionLoops");
        } catch (Throwable t) {
            asyncLoops = null;
        }
        return true;
    }
}
