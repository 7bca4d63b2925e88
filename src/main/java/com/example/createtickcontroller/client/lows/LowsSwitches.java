package com.example.createtickcontroller.client.lows;

/** Switches for the lows: each feature has a runtime flag and a JVM gate, and needs both. */
public final class LowsSwitches {
    private LowsSwitches() { }

    /** A feature's JVM gate: off when {@code -Dctc.<key>=false} or {@code -Dctc.lows=false}. */
    static boolean jvm(String key) {
        // Unset properties default to "true". Only "false", in any case, turns a gate off; any
        // other value leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty("ctc." + key, "true"))
                && !"false".equalsIgnoreCase(System.getProperty("ctc.lows", "true"));
    }

    /**
     * Gates are read once when the class initialises, so changing the properties later has no
     * effect. The volatile flags can be switched at runtime.
     */
    public static final boolean JVM_ENTITY_RAIN_CHECK_SKIP = jvm("entityRainCheckSkip");
    public static volatile boolean entityRainCheckSkip = true;

    public static final boolean JVM_PARTICLE_AIR_SECTION_SKIP = jvm("particleAirSectionSkip");
    public static volatile boolean particleAirSectionSkip = true;

    public static final boolean JVM_RL_PARSE_CACHE = jvm("resourceLocationParseCache");
    public static volatile boolean resourceLocationParseCache = true;

    public static final boolean JVM_SPARK_BACKGROUND_OFF = jvm("sparkBackgroundProfilerOff");
    public static volatile boolean sparkBackgroundProfilerOff = true;

    public static final boolean JVM_CHUNK_LOAD_SMOOTHING = jvm("chunkLoadSmoothing");
    public static volatile boolean chunkLoadSmoothing = true;
}
