package com.example.createtickcontroller;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.mixin.TickBasedCacheAccessor;
import com.example.createtickcontroller.network.NetworkHandler;
import com.example.createtickcontroller.util.CtcTypeName;
import com.example.createtickcontroller.util.StripedCounter;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * Centralized manager for tick throttling across all SmartBlockEntities.
 * Provides global and per-type tick rate control for performance optimization.
 */
public class TickControllerManager {

    // Tick rate divisors - higher values = less frequent ticks
    // 1 = every tick (vanilla speed), 2 = every 2 ticks, 5 = every 5 ticks, etc.
    private static int globalTickDivisor = 1;

    // Emergency overlay: a level forced above the user setting.
    // Kept SEPARATE from the user-chosen globalTickDivisor so it never overwrites it: the
    // effective divisor is max(globalTickDivisor, emergencyOverlay); when the overlay drops back
    // to 1 the effective divisor falls back to whatever the user selected.
    private static int emergencyOverlay = 1;
    /**
     * Only limits shouldSync; it plays no part in noThrottle or the tick gate.
     */
    private static int globalSyncDivisor = 1;
    /**
     * Advanced only by serverTick. shouldSync and null-level gating both read it.
     */
    private static long tickCounter = 0;

    // Per-type tick rate divisors (type name -> divisor)
    private static final Map<String, Integer> typeTickDivisors = new ConcurrentHashMap<>();

    // Default blacklisted types (manually defined)
    private static final Set<String> DEFAULT_BLACKLIST = Set.of(
            "PackagerBlockEntity",
            "StockTickerBlockEntity",
            "PackagerLinkBlockEntity",
            "RedstoneRequesterBlockEntity",
            "StationBlockEntity",
            "SignalBlockEntity",
            "TrackBlockEntity",
            "SequencedGearshiftBlockEntity",
            "PulseRepeaterBlockEntity",
            "PulseExtenderBlockEntity",
            "PulseTimerBlockEntity",
            "SmartObserverBlockEntity",
            // ThrusterBlockEntity and its concrete subclasses, each listed by simple name.
            "ThrusterBlockEntity",
            "CreativeThrusterBlockEntity",
            "IonThrusterBlockEntity",
            "SolidFuelThrusterBlockEntity",
            "VectorThrusterBlockEntity",
            "LiquidVectorThrusterBlockEntity",
            "CreativeVectorThrusterBlockEntity",
            "RcsThrusterBlockEntity",
            "HydropumpBlockEntity"
    );

    // Blacklisted entity types (never throttled unless explicitly overridden)
    private static final Set<String> blacklistedTypes = ConcurrentHashMap.newKeySet();

    static {
        // Seeded at class load so the defaults apply before any config is read.
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
    }

    // True while nothing is throttled (see recomputeNoThrottle).
    private static volatile boolean noThrottle = true;

    /**
     * Recompute the no-throttle flag. Must run whenever any throttle state changes
     * (global divisor, emergency overlay, per-type divisors): the flag is set iff the divisor is
     * 1 everywhere and no per-type divisor is present.
     */
    private static void recomputeNoThrottle() {
        // Volatile and read on the hot path without locking. Every writer must call this after its
        // own write, never before.
        noThrottle = globalTickDivisor <= 1 && emergencyOverlay <= 1
                && typeTickDivisors.isEmpty();
    }

    /**
     * True when the gate is in its no-op fast-path: throttle nulle ET option
     * {@code beTickGateFastPath} activée. Dans ce cas {@code shouldTickType} retourne toujours
     * {@code true} sans résolution de type ni stats.
     */
    public static boolean gateFastPath() {
        // Both conditions are required: with the option off, the full gate path runs even when
        // nothing is throttled.
        return noThrottle && TickControllerConfig.beTickGateFastPath;
    }

    /**
     * Diagnostic du chemin rapide de la gate : {@code null} quand il est actif, sinon la liste des
     * raisons qui l'empêchent.
     */
    public static String gateFastPathBlocker() {
        // The option is checked first, so it is reported even when nothing is throttled.
        if (!TickControllerConfig.beTickGateFastPath) return "option d\u00e9sactiv\u00e9e";
        if (noThrottle) return null;
        java.util.List<String> why = new java.util.ArrayList<>();
        if (globalTickDivisor > 1) why.add("diviseur global " + globalTickDivisor);
        if (emergencyOverlay > 1) why.add("urgence " + emergencyOverlay);
        if (!typeTickDivisors.isEmpty()) why.add(typeTickDivisors.size() + " diviseur(s) par type");
        // The flag and the fields are read separately and can briefly disagree; this string covers
        // that window.
        return why.isEmpty() ? "en cours de recalcul" : String.join(", ", why);
    }

    /**
     * Volet RUNTIME de la gate : {@code [fastPathTicks, fastPathTicksSeen]}, tous deux
     * incrémentés dans {@link #serverTick} — le premier seulement quand le chemin rapide est armé,
     * le second à chaque tick serveur.
     */
    public static long[] gateFastPathTicks() {
        // A fresh array each call. The ratio is the share of server ticks with the fast path
        // armed, e.g. 900 of 1000.
        return new long[] { fastPathTicks, fastPathTicksSeen };
    }
    private static long fastPathTicks = 0;
    private static long fastPathTicksSeen = 0;

    // Tracked SmartBlockEntities, weakly referenced
    private static final Set<SmartBlockEntity> trackedEntities =
            Collections.newSetFromMap(new WeakHashMap<>());

    // Stats per type for monitoring. GATE_CALLS / GATE_SKIPPED replace them when
    // beTickGateLocalCounters is enabled.
    private static final Map<String, EntityStats> typeStats = new ConcurrentHashMap<>();
    /**
     * Totals across all types; no per-type breakdown is kept here.
     */
    public static final StripedCounter GATE_CALLS = new StripedCounter();
    public static final StripedCounter GATE_SKIPPED = new StripedCounter();

    public static class EntityStats {
        public int count = 0;
        public long totalTicks = 0;
        public long skippedTicks = 0;

        public double getSkipPercentage() {
            // No recorded ticks gives 0 rather than a division by zero.
            if (totalTicks == 0) return 0;
            // e.g. 30 skipped of 120 gives 25.0.
            return (skippedTicks * 100.0) / totalTicks;
        }
    }

    /**
     * Called once per server tick: advances the tick counter used by the sync limiter, records
     * the fast-path tick counts and flushes deferred syncs.
     */
    public static void serverTick() {
        // Incremented before the flush so shouldSync inside the flush sees this tick's value.
        tickCounter++;
        fastPathTicksSeen++;
        // Count only when the gate FAST-PATH would actually engage (throttle nulle ET option on).
        if (gateFastPath()) fastPathTicks++;
        // Vidage des synchros différées, sous verrou (pendingSyncs peut être muté depuis d'autres threads).
        flushPendingSyncs();
    }

    // BlockEntities dont un update réseau a été demandé, dans l'ordre d'arrivée.
    private static final java.util.Set<com.simibubi.create.foundation.blockEntity.SyncedBlockEntity>
            pendingSyncs = new java.util.LinkedHashSet<>();

    /**
     * Planifie l'envoi des données au lieu de l'émettre immédiatement ; l'envoi est différé au
     * vidage de fin de tick.
     */
    public static void queuePendingSync(com.simibubi.create.foundation.blockEntity.SyncedBlockEntity blockEntity) {
        // The set itself is the monitor, the same one flushPendingSyncs takes. Adding an entity
        // already queued is a no-op, so one send covers repeated requests.
        synchronized (pendingSyncs) {
            pendingSyncs.add(blockEntity);
        }
    }

    private static void flushPendingSyncs() {
        synchronized (pendingSyncs) {
            flushPendingSyncsLocked();
        }
    }

    /**
     * Caller must hold the pendingSyncs monitor.
     */
    private static void flushPendingSyncsLocked() {
        if (pendingSyncs.isEmpty()) return;
        // Entrées retirées ou sans niveau : abandonnées. Entrées pas encore dues selon shouldSync : gardées pour un tick suivant.
        for (java.util.Iterator<com.simibubi.create.foundation.blockEntity.SyncedBlockEntity> it = pendingSyncs.iterator(); it.hasNext(); ) {
            com.simibubi.create.foundation.blockEntity.SyncedBlockEntity be = it.next();
            // Removed or level-less entries are dropped without sending.
            if (be.isRemoved() || be.getLevel() == null) {
                it.remove();
                continue;
            }
            // Entries not yet due stay queued in their arrival position and are retried on a later
            // tick.
            if (shouldSync(be.getBlockPos().asLong())) {
                // Removal goes through the iterator, the only way to drop an entry while
                // iterating.
                it.remove();
                be.sendData();
            }
        }
    }

    /**
     * Register an entity for tracking.
     * Uses WeakHashMap so entities are automatically removed when garbage collected.
     */
    public static void trackEntity(SmartBlockEntity entity) {
        // The WeakHashMap-backed set is not thread-safe, so all access goes through this monitor.
        synchronized (trackedEntities) {
            trackedEntities.add(entity);
        }
    }

    /**
     * Memoised simple name per entity Class (reflection-free on the hot path).
     */
    private static final ClassValue<String> SIMPLE_NAMES = new ClassValue<>() {
        // Computed once per class and then served from the ClassValue.
        @Override protected String computeValue(Class<?> type) { return type.getSimpleName(); }
    };

    /**
     * Check if an entity should tick this frame based on its type and position.
     */
    public static boolean shouldTick(SmartBlockEntity entity, long posHash) {
        // No throttle: skip the type-name lookup entirely.
        if (gateFastPath()) return true;
        // The cast assumes every SmartBlockEntity passed here implements CtcTypeName.
        return shouldTickType(((CtcTypeName) entity).createTickController$typeName(), entity.getLevel(), posHash);
    }

    /** Memoised simple name (no per-call reflection) — for callers that have a Class handy. */
    public static String simpleName(Class<?> type) {
        return SIMPLE_NAMES.get(type);
    }

    /**
     * Check if an entity with a given type name should tick this frame (string version). Uses
     * level.getGameTime() to stay in sync with vanilla and other mods.
     */
    public static boolean shouldTickType(String typeName, Level level, long posHash) {
        // No throttle: skip the blacklist/divisor lookups and both counter increments.
        if (gateFastPath()) return true;
        // Blacklisted types tick normally unless a per-type divisor above 1 is set.
        if (blacklistedTypes.contains(typeName)) {
            // A per-type divisor above 1 overrides the blacklist; anything else leaves the type
            // unthrottled.
            Integer typeDivisor = typeTickDivisors.get(typeName);
            if (typeDivisor == null || typeDivisor <= 1) {
                return true; // Tick normally, bypass throttling
            }
        }

        // Get effective tick divisor for this type
        int divisor = typeTickDivisors.getOrDefault(typeName, getEffectiveGlobalTickDivisor());

        // Server-side counters: striped counters when beTickGateLocalCounters is on, otherwise
        // the per-type stats.
        boolean localCounters = TickControllerConfig.beTickGateLocalCounters;
        // Only server-side calls with a level are counted; client and null-level calls leave no
        // stats.
        if (level != null && !level.isClientSide()) {
            if (localCounters) {
                GATE_CALLS.inc();
            } else {
                // A plain get first avoids computeIfAbsent on the usual path where the entry
                // already exists.
                EntityStats stats = typeStats.get(typeName);
                if (stats == null) stats = typeStats.computeIfAbsent(typeName, k -> new EntityStats());
                stats.totalTicks++;
            }
        }

        // If divisor is 1, always tick
        if (divisor <= 1) return true;

        // Use the level's game time; fall back to our own counter if no level is available.
        long gameTime = (level != null) ? level.getGameTime() : tickCounter;

        // The position offset staggers entities of one type across the cycle. With divisor 4 and
        // posHash 10, offset is 2 and the entity ticks at game times 2, 6, 10 and so on.
        long offset = Math.abs(posHash) % divisor;
        boolean shouldTick = ((gameTime + offset) % divisor) == 0;
        if (!shouldTick && level != null && !level.isClientSide()) {
            if (localCounters) {
                GATE_SKIPPED.inc();
            } else {
                EntityStats stats = typeStats.get(typeName);
                // Null when stats were cleared since the call was counted; the skip is then not
                // recorded.
                if (stats != null) stats.skippedTicks++;
            }
        }
        return shouldTick;
    }

    /** Résultat mémorisé de la détection de createlazytick (null = pas encore vérifié). */
    private static volatile Boolean lazyTickPresent = null;

    /**
     * Multiplicateur de transfert de fluide compensant un PumpBlockEntity throttlé : 1 si l'option
     * est désactivée ou si createlazytick est chargé, sinon le diviseur effectif du pump, borné
     * entre 1 et {@code fluidCompensationCap}.
     */
    public static int getFluidTransferCompensation() {
        if (!TickControllerConfig.fluidCompensation) return 1;   // option off -> no compensation
        Boolean lazy = lazyTickPresent;
        // Detection runs once, and its result is cached even when it failed.
        if (lazy == null) {
            try { lazy = ModList.get().isLoaded("createlazytick"); }
            catch (Exception ignored) { lazy = Boolean.FALSE; }   // détection impossible -> considéré absent
            lazyTickPresent = lazy;
        }
        if (lazy) return 1;
        Integer typeDivisor = typeTickDivisors.get("PumpBlockEntity");
        // Per-type divisor first, then the blacklist (1), then the effective global divisor. A
        // per-type divisor wins over the blacklist, matching shouldTickType.
        int divisor = (typeDivisor != null) ? typeDivisor
                : (blacklistedTypes.contains("PumpBlockEntity")) ? 1 : getEffectiveGlobalTickDivisor();
        // Clamped to [1, cap], e.g. cap 4 with divisor 10 gives 4, and divisor 3 gives 3. A cap
        // below 1 yields 1.
        return Math.max(1, Math.min(TickControllerConfig.fluidCompensationCap, divisor));
    }

    // ---- External throttle list ----
    // Externally supplied type names (fully qualified or simple).
    private static final Set<String> externalThrottledTypes = ConcurrentHashMap.newKeySet();
    // Fast-path flag: true while the external list is non-empty.
    private static volatile boolean externalThrottleActive = false;
    // Memo Class->bool for externalThrottledTypes, so isExternalThrottled(Class) does not recompute
    // getName()/getSimpleName() on each call.
    private static final Map<Class<?>, Boolean> externalTypeCache = new ConcurrentHashMap<>();

    /**
     * Supply the set of type names eligible for external throttling. Accepts fully qualified or
     * simple names; blank entries are ignored and entries are trimmed. An empty list deactivates.
     */
    public static void setExternalThrottledTypes(List<? extends String> types) {
        externalThrottledTypes.clear();
        if (types != null) {
            for (String t : types) {
                if (t != null && !t.isBlank()) externalThrottledTypes.add(t.trim());
            }
        }
        // Must follow any change to the set, or stale Class results would persist.
        externalTypeCache.clear(); // the set changed -> memoised Class->bool is stale
        // Set last, once the set is fully rebuilt.
        externalThrottleActive = !externalThrottledTypes.isEmpty();
    }

    /** Fast-path: is ANY external throttle active? */
    public static boolean isExternalThrottleActive() {
        return externalThrottleActive;
    }

    /**
     * True if the class is in the externally supplied list, memoised in
     * {@link #externalTypeCache}.
     *   - FQN entry    : matches clazz.getName()
     *   - simple-name entry : matches clazz.getSimpleName()
     */
    public static boolean isExternalThrottled(Class<?> clazz) {
        Boolean cached = externalTypeCache.get(clazz);
        if (cached != null) return cached;
        // Either the fully qualified or the simple name matches.
        boolean match = externalThrottledTypes.contains(clazz.getName())
                || externalThrottledTypes.contains(clazz.getSimpleName());
        externalTypeCache.put(clazz, match);
        return match;
    }

    /**
     * True if the simple name is in the external list, or an entry is a fully qualified name
     * ending with it.
     */
    public static boolean isExternalTypeName(String simpleName) {
        if (externalThrottledTypes.contains(simpleName)) return true;
        for (String entry : externalThrottledTypes) {
            // The leading dot stops "Foo" from matching an entry such as "a.BarFoo". Misses scan
            // the whole set.
            if (entry.endsWith("." + simpleName)) return true;
        }
        return false;
    }

    /** Entries supplied externally (debug / observability). Snapshot. */
    public static Set<String> getExternalThrottledTypes() {
        return new HashSet<>(externalThrottledTypes);
    }

    /**
     * Check if sendData() should be called this tick.
     * Uses position hash distribution to spread load.
     */
    public static boolean shouldSync(long posHash) {
        // Divisor 1 means every call returns true.
        if (globalSyncDivisor <= 1) return true;
        // With divisor 5 and posHash 12, offset is 2 and sends happen when tickCounter is 3, 8, 13
        // and so on.
        long offset = Math.abs(posHash) % globalSyncDivisor;
        return ((tickCounter + offset) % globalSyncDivisor) == 0;
    }

    // Global tick management
    public static void setGlobalTickDivisor(int divisor) {
        // Clamped to 1..200, e.g. 0 becomes 1 and 500 becomes 200.
        globalTickDivisor = Math.max(1, Math.min(200, divisor));
        recomputeNoThrottle(); // after the write
        // Mise à l'échelle du TTL du cache de LogisticsManager sur le diviseur effectif.
        updateLogisticsCacheTTL();
        syncToClients();
    }

    /**
     * Set the emergency overlay. Applied on top of the effective global tick divisor without
     * altering the user's own setting ({@link #globalTickDivisor}); an overlay of 1 restores
     * {@link #getGlobalTickDivisor()}.
     * Re-sync SEULEMENT si le divisor effectif change vraiment.
     */
    public static void setEmergencyOverlay(int divisor) {
        // Same 1..200 clamp as the user divisor.
        int newOverlay = Math.max(1, Math.min(200, divisor));
        if (newOverlay != emergencyOverlay) {
            // Captured before the write, so a resync happens only on a real change of the
            // effective value.
            int previousEffective = getEffectiveGlobalTickDivisor();
            emergencyOverlay = newOverlay;
            recomputeNoThrottle(); // after the write
            // e.g. user divisor 5 with the overlay going from 1 to 3 leaves the effective value at
            // 5, so nothing is resynced.
            if (getEffectiveGlobalTickDivisor() != previousEffective) {
                updateLogisticsCacheTTL();
                syncToClients();
            }
        }
    }

    /** Current emergency overlay (1 = not throttling). */
    public static int getEmergencyOverlay() {
        return emergencyOverlay;
    }

    /**
     * Effective global tick divisor: the stricter (higher) of the user setting and the emergency
     * overlay. Used for tick gating, cache TTLs, and any logic that must reflect either source.
     */
    public static int getEffectiveGlobalTickDivisor() {
        return Math.max(globalTickDivisor, emergencyOverlay);
    }

    /** Échelonne le TTL du cache LogisticsManager.SUMMARIES linéairement avec le diviseur effectif ;
     *  20 ticks par unité de diviseur, plafonné à 100 ticks. */
    private static void updateLogisticsCacheTTL() {
        try {
            // 20 ticks per divisor unit, capped at 100: divisor 3 gives 60 and divisor 5 or more
            // gives 100.
            int newTTL = Math.min(100, 20 * Math.max(1, getEffectiveGlobalTickDivisor()));
            com.google.common.cache.Cache<?, ?> cache =
                    com.simibubi.create.content.logistics.packagerLink.LogisticsManager.SUMMARIES;
            // Any failure is swallowed, leaving the TTL unchanged.
            if (cache instanceof com.simibubi.create.foundation.utility.TickBasedCache) {
                ((TickBasedCacheAccessor) cache).setTicksUntilTimeout(newTTL);
            }
        } catch (Throwable ignored) {}
    }

    public static int getGlobalTickDivisor() {
        return globalTickDivisor;
    }

    public static void setGlobalSyncDivisor(int divisor) {
        globalSyncDivisor = Math.max(1, Math.min(200, divisor));
        syncToClients();
    }

    public static int getGlobalSyncDivisor() {
        return globalSyncDivisor;
    }

    // Per-type tick management
    public static void setTypeTickDivisor(String typeName, int divisor) {
        // Divisors of 1 or less remove the entry instead of storing it. An empty map therefore
        // means no per-type throttling, which recomputeNoThrottle relies on.
        if (divisor <= 1) {
            typeTickDivisors.remove(typeName);
        } else {
            // Only the upper bound is clamped here; the lower one is handled by removal.
            typeTickDivisors.put(typeName, Math.min(200, divisor));
        }
        recomputeNoThrottle(); // after the write
        syncToClients();
    }

    public static Integer getTypeTickDivisor(String typeName) {
        return typeTickDivisors.get(typeName);
    }

    public static Map<String, Integer> getAllTypeTickDivisors() {
        return new HashMap<>(typeTickDivisors);
    }

    public static void resetType(String typeName) {
        typeTickDivisors.remove(typeName);
        recomputeNoThrottle(); // after the write
        // Stats for the type are dropped along with its divisor.
        typeStats.remove(typeName);
        syncToClients();
    }

    /**
     * The blacklist returns to its defaults in memory only; the config is not written here.
     */
    public static void resetAll() {
        globalTickDivisor = 1;
        emergencyOverlay = 1;
        globalSyncDivisor = 1;
        typeTickDivisors.clear();
        recomputeNoThrottle(); // after the clear -> lands on noThrottle=true
        typeStats.clear();
        blacklistedTypes.clear();
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        updateLogisticsCacheTTL();
        syncToClients();
    }

    // Blacklist management
    public static void addToBlacklist(String typeName) {
        blacklistedTypes.add(typeName);
        // Save to config
        saveBlacklistToConfig();
        syncToClients();
    }

    public static void removeFromBlacklist(String typeName) {
        // Removing a default entry lasts only until clearBlacklist, resetAll or
        // setBlacklistFromConfig restores the defaults.
        blacklistedTypes.remove(typeName);
        // Save to config
        saveBlacklistToConfig();
        syncToClients();
    }

    public static boolean isBlacklisted(String typeName) {
        return blacklistedTypes.contains(typeName);
    }

    public static Set<String> getBlacklistedTypes() {
        return new HashSet<>(blacklistedTypes);
    }

    public static void clearBlacklist() {
        blacklistedTypes.clear();
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        // Save to config
        saveBlacklistToConfig();
        syncToClients();
    }

    /**
     * Get the default blacklist (hardcoded)
     */
    public static Set<String> getDefaultBlacklistedTypes() {
        return DEFAULT_BLACKLIST;
    }

    /**
     * Load blacklist from config entries, on top of the default blacklist
     */
    public static void setBlacklistFromConfig(List<? extends String> configBlacklist) {
        // Defaults are always present after a load, whatever the config holds.
        blacklistedTypes.clear();
        // Always include default blacklist
        blacklistedTypes.addAll(DEFAULT_BLACKLIST);
        // Add config blacklist
        if (configBlacklist != null) {
            for (String entry : configBlacklist) {
                if (!blacklistedTypes.contains(entry)) {
                    blacklistedTypes.add(entry);
                }
            }
        }
        // Loading does not write the config back.
        syncToClients();
    }

    /**
     * Save current blacklist to config file
     */
    private static void saveBlacklistToConfig() {
        try {
            // The saved list includes the default entries, not only user additions.
            List<String> userBlacklist = new ArrayList<>(blacklistedTypes);
            TickControllerConfig.saveBlacklistToConfig(userBlacklist);
        } catch (Exception ignored) {}
    }

    // Network synchronization
    private static void syncToClients() {
        try {
            // Network failures are swallowed so the setters never throw.
            NetworkHandler.syncToAllClients();
        } catch (Exception ignored) {}
    }

    public static long getTickCounter() {
        return tickCounter;
    }

    public static Map<String, EntityStats> getTypeStats() {
        return new HashMap<>(typeStats);
    }

    // Live tracking
    public static Map<String, Integer> countEntitiesByType(Level level) {
        Map<String, Integer> counts = new TreeMap<>();
        synchronized (trackedEntities) {
            var it = trackedEntities.iterator();
            while (it.hasNext()) {
                SmartBlockEntity entity = it.next();
                // Removed or unloaded entities are pruned while counting.
                if (entity.isRemoved() || entity.getLevel() == null) {
                    it.remove();
                    continue;
                }
                // Filter by level if specified
                if (level != null && entity.getLevel() != level) continue;
                // Simple names only, so types from different packages with the same simple name
                // are merged.
                String typeName = entity.getClass().getSimpleName();
                counts.merge(typeName, 1, Integer::sum);
            }
        }
        return counts;
    }

    public static Set<String> getAllTypeNames() {
        Set<String> names = new TreeSet<>();
        synchronized (trackedEntities) {
            for (SmartBlockEntity entity : trackedEntities) {
                // Removed entities are skipped but, unlike countEntitiesByType, not pruned.
                if (!entity.isRemoved()) {
                    names.add(entity.getClass().getSimpleName());
                }
            }
        }
        return names;
    }

    public static List<BlockPos> getEntityPositions(String typeName, Level level, int limit) {
        List<BlockPos> positions = new ArrayList<>();
        synchronized (trackedEntities) {
            for (SmartBlockEntity entity : trackedEntities) {
                if (entity.isRemoved()) continue;
                if (level != null && entity.getLevel() != level) continue;
                String entityType = entity.getClass().getSimpleName();
                if (!entityType.equals(typeName)) continue;
                positions.add(entity.getBlockPos());
                // With a limit of 0 or less, one position is still returned when any entity
                // matches.
                if (positions.size() >= limit) break;
            }
        }
        return positions;
    }

}
