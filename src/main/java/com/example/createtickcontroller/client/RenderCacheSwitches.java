package com.example.createtickcontroller.client;

public final class RenderCacheSwitches {

    public static volatile boolean crackGeometryCache = true;

    public static volatile boolean sableEmptyLayerSkip = true;

    public static volatile boolean veilUniformHashLookup = true;

    private RenderCacheSwitches() {}

    /**
     * Call after toggling. Turning the crack cache off requests that it be cleared.
     */
    public static void applied() {
        if (!crackGeometryCache) CrackGeometryCache.requestClear();
    }
}
