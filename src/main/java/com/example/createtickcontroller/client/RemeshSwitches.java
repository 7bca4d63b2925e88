package com.example.createtickcontroller.client;

public final class RemeshSwitches {

    public static volatile boolean skipIdenticalServerLight = true;

    public static volatile boolean skipUnchangedLightSections = true;

    /**
     * Off by default. When on, changed server sections mark only the neighbours their differences
     * touch.
     */
    public static volatile boolean serverLightBorderOnly = false;

    /**
     * Running counters bumped by RemeshFilter. Nothing here resets them.
     */
    public static long skippedServerLightSections;
    public static long reducedServerLightSections;
    public static long savedServerLightMarks;
    public static long skippedClientLightSections;

    private RemeshSwitches() {}
}
