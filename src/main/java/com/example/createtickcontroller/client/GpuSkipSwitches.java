package com.example.createtickcontroller.client;

public final class GpuSkipSwitches {

    /**
     * Volatile so a toggle from another thread is seen without locking.
     */
    public static volatile boolean chainConveyorChainsGpu = true;

    public static volatile boolean factoryPanelWholeSkip = true;

    private GpuSkipSwitches() {}
}
