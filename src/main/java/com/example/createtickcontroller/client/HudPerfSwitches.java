package com.example.createtickcontroller.client;

/**
 * Client-side switches read by the HUD performance patches.
 */
public final class HudPerfSwitches {
    /**
     * Enables the FTB Chunks minimap frame cache. Off by default.
     */
    public static volatile boolean ftbMinimapFrameCache = false;

    /**
     * Maximum age, in milliseconds, of a reused minimap frame.
     */
    public static volatile int ftbMinimapFrameMaxAgeMs = 50;

    /**
     * Camera movement, in blocks, after which the minimap frame is redrawn.
     */
    public static volatile double ftbMinimapFrameMoveBlocks = 0.25;

    /**
     * Yaw change, in degrees, after which the minimap frame is redrawn.
     */
    public static volatile double ftbMinimapFrameYawDegrees = 0.5;

    /**
     * Enables batching of AppleSkin's HUD blits.
     */
    public static volatile boolean appleSkinBlitBatching = true;

    /**
     * Not instantiable; all switches are static. Each is volatile, so a write from any thread is
     * seen by the next read without locking.
     */
    private HudPerfSwitches() {
    }
}
