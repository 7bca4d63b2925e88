package com.example.createtickcontroller.client;

/**
 * Runtime switches for the miscellaneous client-side render optimizations:
 * block-entity section culling, the Xaero radar, FancyMenu and Flywheel.
 */
public final class FpsMiscSwitches {
    /**
     * Volatile so a change on one thread is seen on the next read elsewhere.
     */
    public static volatile boolean beGlobalSectionCull = true;
    public static volatile boolean beSectionVerdicts = true;
    public static volatile boolean beSlotCache = true;

    /** JVM property {@code ctc.beSectionFilter}; on unless set to {@code false}. */
    public static final boolean JVM_BE_SECTION_FILTER =
        !"false".equalsIgnoreCase(System.getProperty("ctc.beSectionFilter", "true"));
    /** Section pre-filter in front of the {@link #beSlotCache} pass. */
    public static volatile boolean beSectionFilter = true;

    public static volatile boolean beHintResync = true;
    /**
     * Read once at class initialization. Only "false", in any case, turns it off; an absent or
     * other value leaves it on.
     */
    public static final boolean JVM_BE_HINT_RESYNC =
        !"false".equalsIgnoreCase(System.getProperty("ctc.beHintResync", "true"));

    /** Fast path for invisible dots on the Xaero radar. */
    public static volatile boolean xaeroRadarInvisibleFastPath = true;
    /**
     * Same rule as the other JVM_ flags, read from ctc.xaeroRadarInvisibleFastPath.
     */
    public static final boolean JVM_XAERO_RADAR_INVISIBLE =
        !"false".equalsIgnoreCase(System.getProperty("ctc.xaeroRadarInvisibleFastPath", "true"));
    public static volatile boolean flwFlapUpdateSkip = true;
    /** FancyMenu ThreadLocal fast paths (see {@link FancyMenuThreadLocalFastPath}). */
    public static volatile boolean fancyMenuThreadLocalFastPath = true;

    /** Flywheel instancer dirty-state tracking instead of per-frame scans. */
    public static volatile boolean flwInstancerDirtyFlags = true;

    /** Fence interval, in frames, for Flywheel staging buffers. */
    public static volatile int flwStagingFenceInterval = 2;

    /** Incremental updates of the Flywheel mesh pool. */
    public static volatile boolean flwMeshPoolIncremental = true;

    private FpsMiscSwitches() {
    }
}
