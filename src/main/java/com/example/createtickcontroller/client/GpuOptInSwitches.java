package com.example.createtickcontroller.client;

public final class GpuOptInSwitches {

    /**
     * These default to off, unlike most other switch groups.
     */
    public static volatile boolean cogwheelChainsGpu = false;

    public static volatile boolean staticItemOverrides = false;

    private GpuOptInSwitches() {}
}
