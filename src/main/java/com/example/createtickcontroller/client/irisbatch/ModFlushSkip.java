package com.example.createtickcontroller.client.irisbatch;

import java.util.Locale;

/**
 * Gate that lets mod-forced buffer flushes (Create: Loconautics after entities, Create: Coasters
 * after block entities) be skipped when they target Iris's
 * {@code FullyBufferedMultiBufferSource}. Only active while {@link #enabled} is set and the
 * {@code -Dctc.irisModFlushSkip=false} kill switch is not given.
 */
public final class ModFlushSkip {

    private ModFlushSkip() {}

    /** Whether skipping is currently allowed. */
    public static volatile boolean enabled = false;

    /** Kill switch: {@code -Dctc.irisModFlushSkip=false}. */
    private static final boolean KILL = "false".equalsIgnoreCase(
            System.getProperty("ctc.irisModFlushSkip", "true"));

    private static final String FBMBS =
            "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource";

    /** Class of Iris's buffer source, cached on the first match by name. */
    private static Class<?> fbmbsClass;

    /** Tripwire counters. */
    public static long locoSkipped;
    public static long locoKept;
    public static long coastersSkipped;
    public static long coastersKept;

    private static long sinceNanos = System.nanoTime();

    /**
     * Returns true iff skipping is enabled, not killed, and {@code source} is Iris's
     * {@code FullyBufferedMultiBufferSource}.
     */
    public static boolean shouldSkip(Object source) {
        // Disabled, killed or a null source never skips, so the mod's forced flush runs as usual.
        if (!enabled || KILL || source == null) {
            return false;
        }
        Class<?> c = source.getClass();
        // After the first match, recognising the buffer takes a single reference comparison
        // instead of a name comparison.
        if (c == fbmbsClass) {
            return true;
        }
        // The name is compared only while no class is cached; once cached, a class of the same
        // name from another loader is not matched.
        if (fbmbsClass == null && FBMBS.equals(c.getName())) {
            fbmbsClass = c; // first matching buffer seen: cache it and skip this flush
            return true;
        }
        return false;
    }

    public static boolean killed() {
        return KILL;
    }

    public static String describe() {
        return "irisModFlushSkip: " + (KILL ? "killed (-Dctc.irisModFlushSkip=false)"
                : (enabled ? "on" : "off"));
    }

    /** Appends this gate's state and its skipped/kept counters since the last {@link #reset} to {@code sb}. */
    public static void appendReport(StringBuilder sb) {
        // Seconds since the last reset, with a floor of 1e-9; for example 2.5e9 ns prints as 2.5
        // s.
        double s = Math.max(1e-9, (System.nanoTime() - sinceNanos) / 1e9);
        sb.append(describe()).append('\n');
        String line = "over %.1f s: Loconautics AFTER_ENTITIES flush skipped %d / kept %d, "
                + "Coasters AFTER_BLOCK_ENTITIES flush skipped %d / kept %d";
        // Locale.ROOT keeps a period as the decimal mark whatever the default locale is.
        sb.append(String.format(Locale.ROOT, line + "%n", s, locoSkipped, locoKept, coastersSkipped, coastersKept));
    }

    public static void reset() {
        locoSkipped = locoKept = coastersSkipped = coastersKept = 0;
        // Restarts the reporting window together with the counters.
        sinceNanos = System.nanoTime();
    }
}
