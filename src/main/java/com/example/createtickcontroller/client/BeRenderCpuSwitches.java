package com.example.createtickcontroller.client;

/**
 * Runtime switches for the block entity render CPU optimizations.
 */
public final class BeRenderCpuSwitches {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    public static volatile boolean cogwheelChainFastLighter = true;
    public static volatile boolean beReplayBulkCopy = true;
    public static volatile boolean gaugeShadingFastCapture = true;
    private BeRenderCpuSwitches() {}
}
