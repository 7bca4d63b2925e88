package com.example.createtickcontroller.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Abbreviated count labels of Sophisticated Storage limited barrels, memoized so the renderer does
 * not format the number (and lay the label out) again every frame (key
 * {@code render.barrelCountCache}).
 */
public final class BarrelCountCache {

    /** Runtime toggle, written by the client config. */
    public static volatile boolean enabled = true;

    /** Count -> shared label, filled by the barrel renderer hook. */
    private static final Map<Integer, Object> LABELS = new ConcurrentHashMap<>();

    private BarrelCountCache() {}

    /** Empties the cache, so re-enabling never serves labels from before. */
    public static void clear() {
        LABELS.clear();
    }
}
