package com.example.createtickcontroller.client;

/**
 * Runtime switches for the FTB map performance changes.
 */
public final class FtbMapPerfSwitches {
    /** Lock-free tile access. */
    public static volatile boolean lockFreeTiles = true;

    /** Part of {@link #lockFreeTiles}: read outside the region lock. */
    public static volatile boolean readOutsideLock = true;

    /** Buffer the region render and upload it once. */
    public static volatile boolean bufferedRegionRender = true;

    /** Skip rendering of regions without chunks. */
    public static volatile boolean skipEmptyRegions = true;

    /** Per-frame budget of tile initializations. */
    public static volatile int tileInitsPerFrame = 8;

    /** Skip clearing a tile that has nothing to clear. */
    public static volatile boolean skipRedundantClear = true;

    /** Decode region images through {@link FtbMapDecode}. */
    public static volatile boolean fastRegionDecode = true;

    /** Render regions in priority order. */
    public static volatile boolean renderPriority = true;

    /** Bound of the region data LRU. */
    public static volatile int dataLruRegions = 0;

    /** Image memory budget, in megabytes. */
    public static volatile int imageBudgetMb = 512;

    /** Batch chunk updates of the same region together. */
    public static volatile boolean gridBatching = true;

    /** Deduplicate tile filter lookups. */
    public static volatile boolean tileFilterDedupe = true;

    /**
     * Static holder only. Every field is volatile, so a change is seen on the next read by any
     * thread.
     */
    private FtbMapPerfSwitches() {
    }
}
