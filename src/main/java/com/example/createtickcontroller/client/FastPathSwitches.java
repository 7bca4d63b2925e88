package com.example.createtickcontroller.client;

public final class FastPathSwitches {

    public static volatile boolean rotatingOverstressDedupe = true;

    public static volatile boolean flwMergeSkipClean = true;

    public static volatile boolean factoryPathPosePrefix = true;

    public static volatile boolean eventBusAnnotationFastPath = true;

    private FastPathSwitches() {}

    /**
     * Call after toggling so the event-bus fast path syncs to its switch.
     */
    public static void applied() {
        EventBusAnnotationFastPath.sync();
    }
}
