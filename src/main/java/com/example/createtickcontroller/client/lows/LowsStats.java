package com.example.createtickcontroller.client.lows;

/** Effect counters of all lows, joined for the report. */
public final class LowsStats {
    private LowsStats() { }

    public static String describe() {
        // Each part reports its own counters. The sections appear in this order, separated by " |
        // ".
        return EntityRainCheck.describe() + " | " + ParticleAirSkip.describe() + " | " + ChunkLoadSmoothing.describe()
                + " | " + RlParseCache.describe() + " | " + SparkBackgroundOff.describe();
    }
}
