package com.example.createtickcontroller.client;

import fuzs.strawstatues.world.entity.decoration.StrawStatue;

import java.util.Objects;

/**
 * Idle-tick support for Straw Statues: detects statues whose scale and
 * rotation animations are at rest. Only active when the Straw Statues class is
 * present. Full off-switch: -Dctc.statueIdleTick=false.
 */
public final class StatueIdleTick {
    /** Runtime toggle. */
    public static volatile boolean enabled = true;
    /** Debug kill switch: -Dctc.statueIdleTick=false. */
    public static final boolean KILL =
        "false".equalsIgnoreCase(System.getProperty("ctc.statueIdleTick", "true"));

    /** Skipped (idled) entity ticks, and full ticks that still ran. */
    public static long skipped;
    public static long full;

    private static final Class<?> STATUE;
    static {
        Class<?> c;
        try {
            // Passing false loads the class without running its static initializer. Any failure,
            // including the mod being absent, leaves STATUE null, which makes active() false.
            c = Class.forName("fuzs.strawstatues.world.entity.decoration.StrawStatue", false,
                StatueIdleTick.class.getClassLoader());
        } catch (Throwable t) {
            c = null;
        }
        STATUE = c;
    }

    private StatueIdleTick() {
    }

    public static boolean active() {
        return enabled && !KILL && STATUE != null;
    }

    /** Exact-class gate: only StrawStatue itself, not subclasses. */
    public static boolean isStatue(Object e) {
        // getClass() is never null, so this returns false whenever Straw Statues is absent.
        return e.getClass() == STATUE;
    }

    /**
     * True when the statue's previous entity scale and rotations equal the
     * current ones, i.e. its animations have nothing left to interpolate.
     */
    public static boolean statueAtRest(Object e) {
        // This cast throws unless isStatue() was checked first.
        StrawStatue s = (StrawStatue) e;
        // Comparing bits makes NaN equal to NaN and keeps 0.0 distinct from -0.0, unlike ==.
        return Float.floatToIntBits(s.entityScaleO) == Float.floatToIntBits(s.getEntityScale())
            && Objects.equals(s.entityRotationsO, s.getEntityRotations());
    }

    public static String describe() {
        return "statueIdleTickSkip=" + enabled + (KILL ? " (-D off)" : "")
            + (STATUE == null ? " (no Straw Statues)" : "")
            + " skipped=" + skipped + " full=" + full;
    }
}
