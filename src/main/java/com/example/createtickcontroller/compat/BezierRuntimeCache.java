/*
 * Holds one static concurrent map from a curve-describing key to its computed runtime, along with
 * the volatile enabled switch. clear is the only operation on the map here.
 */
package com.example.createtickcontroller.compat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Create track-curve runtime (handle length, curve length, segment table, bounds) shared between
 * {@code BezierConnection} instances that describe the same curve, keyed on endpoints, axes,
 * material and coaster handle lengths.
 *
 * Used on the server and the client, so the map is thread-safe; both configs write
 * {@link #enabled} (the one loaded last wins).
 */
public final class BezierRuntimeCache {

    /** Flag {@code bezierRuntimeCache} of the server and client configs. */
    public static volatile boolean enabled = true;

    /** Curve key -> shared runtime. */
    private static final Map<Object, Object> RUNTIMES = new ConcurrentHashMap<>();

    /**
     * Static members only; no instances are made.
     */
    private BezierRuntimeCache() {}

    /** Drops the shared runtimes; each connection then rebuilds its own. */
    public static void clear() {
        RUNTIMES.clear();
    }
}
