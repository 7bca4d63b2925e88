package com.example.createtickcontroller.client.lows;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Turns spark's background profiler off, only on the one spark version this was checked against;
 * any other or missing spark leaves it alone.
 */
public final class SparkBackgroundOff {
    private SparkBackgroundOff() { }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The only spark version this is checked against. */
    static final String SPARK_VERSION = "1.10.124";

    /**
     * The gate is decided once. If the lookup throws, gate stays -1 and the next call tries again.
     */
    private static int gate = -1; // -1 undecided, 1 on, 0 off; decided on first use
    private static String sparkVersion = "?";

    static boolean gateOk() {
        if (gate < 0) {
            try {
                sparkVersion = ModList.get().getModContainerById("spark")
                        .map(c -> c.getModInfo().getVersion().toString()).orElse("absent");
                // This is an exact string match. A missing spark yields "absent" and turns the
                // gate off.
                gate = SPARK_VERSION.equals(sparkVersion) ? 1 : 0;
                if (gate == 0) LOGGER.info("[CTC] sparkBackgroundProfilerOff inactive: spark {} (only {} is checked)", sparkVersion, SPARK_VERSION);
            } catch (Throwable t) {
                return false;
            }
        }
        return gate == 1;
    }

    /**
     * Both flags are checked first, so the spark lookup only happens while the feature is switched
     * on.
     */
    public static boolean active() {
        return LowsSwitches.sparkBackgroundProfilerOff && LowsSwitches.JVM_SPARK_BACKGROUND_OFF && gateOk();
    }

    public static int blocked;

    /** Counts blocks; only the first one is logged. */
    public static void blockedOnce(String what) {
        // blocked counts every block, and the post-increment comparison logs only the first.
        if (blocked++ == 0) LOGGER.info("[CTC] spark background profiler disabled by CTC ({}): its Java sampler stops the game ~100 times per second (thread dumps, 20-80 ms stutters on a busy CPU). Manual /spark profiles, /spark tps and /spark health still work. Set lows.sparkBackgroundProfilerOff=false (createtickcontroller-client.toml) to keep it.", what);
    }

    public static String describe() {
        return "sparkBackgroundProfilerOff=" + active() + " spark=" + sparkVersion + " blocked=" + blocked;
    }
}
