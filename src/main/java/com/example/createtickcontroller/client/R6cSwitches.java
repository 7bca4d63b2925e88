package com.example.createtickcontroller.client;

public final class R6cSwitches {

    public static volatile boolean rotatingOverstressDedupe = true;

    public static volatile boolean flwMergeSkipClean = true;

    public static volatile boolean factoryPathPosePrefix = true;

    public static volatile boolean eventBusAnnotationFastPath = true;

    private R6cSwitches() {}

    /**
     * Call after toggling so the event-bus fast path syncs to its switch.
     */
    public static void applied() {
        EventBusAnnotationFastPath.sync();
    }
}
