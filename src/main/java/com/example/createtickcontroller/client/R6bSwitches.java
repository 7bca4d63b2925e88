package com.example.createtickcontroller.client;

public final class R6bSwitches {

    /**
     * These default to off, unlike most other switch groups.
     */
    public static volatile boolean cogwheelChainsGpu = false;

    public static volatile boolean staticItemOverrides = false;

    private R6bSwitches() {}
}
