/*
 * Caches base oil amounts in a two-level map: a concurrent outer map from dimension id to a
 * fastutil map from packed chunk position to amount. clear drops every dimension at once.
 */
package com.example.createtickcontroller.compat;

import it.unimi.dsi.fastutil.longs.Long2IntMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Create Diesel Generators' base oil amount per (dimension, chunk), flag {@code dieselOilCache}.
 *
 * The pumpjack recomputes it (with per-block biome lookups) on every contraption tick although
 * seed and biomes never change; the pumpjack hook stores it here. Extraction amounts are not
 * cached (they use the mod's own mutable storage).
 */
public final class DieselOilCache {

    /** Dimension id -> packed chunk position -> base oil amount. */
    private static final Map<String, Long2IntMap> BASE_OIL = new ConcurrentHashMap<>();

    /**
     * Static members only; no instances are made.
     */
    private DieselOilCache() {}

    /** Drops every cached amount (server stop: the next world may have another seed). */
    public static void clear() {
        BASE_OIL.clear();
    }
}
