package com.example.createtickcontroller.client;

/**
 * Runtime toggles for GL submission paths, kept as {@code public static volatile} booleans so
 * they can be flipped and read live.
 */
public final class GlSubmitSwitches {

    /** Flywheel merge-tail clear. Default ON. */
    public static volatile boolean flwMergeTailClear = true;

    /** Flywheel dirty-set containment test first. Default ON. */
    public static volatile boolean flwDirtySetTestFirst = true;

    /** Per-frame sky-color memo. Default ON. */
    public static volatile boolean skyColorFrameMemo = true;

    /** Iris batch ring upload. Default OFF. */
    public static volatile boolean irisBatchRingUpload = false;

    /**
     * This is a static holder only. Volatile makes every read see the latest value written by any
     * thread.
     */
    private GlSubmitSwitches() {}
}
