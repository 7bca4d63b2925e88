package com.example.createtickcontroller;

import com.example.createtickcontroller.config.TickControllerConfig;

import net.minecraft.server.MinecraftServer;

/**
 * Emergency MSPT protection: the safety net on top of the manual divisors.
 *
 * Every {@code emergencyUpdateInterval} ticks it measures MSPT over the ticks since the last check
 * (from the server's own tick-time ring buffer). Above {@code emergencyMsptThreshold} the emergency
 * overlay rises by {@code emergencyIncrement} (up to {@code emergencyMaxDivisor}); below
 * {@code emergencyRecoveryMspt} it falls by {@code emergencyDecrement} (down to 1); in between it
 * holds. A manual pause freezes the overlay where it is; with the option off it is 1.
 */
public final class DynamicTickController {

    private static volatile double lastMspt = 0.0;
    private static volatile double lastTps = 20.0;
    private static volatile boolean manualOverride = false;
    private static int ticksSinceCheck = 0;

    private DynamicTickController() {}

    public static void onServerTick(MinecraftServer server) {
        int interval = Math.max(1, TickControllerConfig.emergencyUpdateInterval);
        if (++ticksSinceCheck < interval) return;
        ticksSinceCheck = 0;
        double mspt = measureMspt(server, interval);
        if (mspt >= 0) {
            lastMspt = mspt;
            lastTps = mspt > 0 ? Math.min(20.0, 1000.0 / mspt) : 20.0;
        }
        if (!TickControllerConfig.emergencyEnabled) {
            TickControllerManager.setEmergencyOverlay(1);
            return;
        }
        if (manualOverride || mspt < 0) return;
        int before = TickControllerManager.getEmergencyOverlay();
        int overlay = before;
        if (mspt > TickControllerConfig.emergencyMsptThreshold) {
            overlay += TickControllerConfig.emergencyIncrement;
        } else if (mspt < TickControllerConfig.emergencyRecoveryMspt) {
            overlay -= TickControllerConfig.emergencyDecrement;
        }
        overlay = Math.max(1, Math.min(TickControllerConfig.emergencyMaxDivisor, overlay));
        if (overlay == before) return;
        TickControllerManager.setEmergencyOverlay(overlay);
        if (before == 1 || overlay == 1) {
            CreateTickController.LOGGER.info("[CTC] emergency throttle {} (MSPT {} ms, overlay {})",
                    overlay > 1 ? "engaged" : "released", String.format("%.1f", mspt), overlay);
        }
    }

    /**
     * Mean ms/tick over the last {@code n} completed ticks (the slot of the running tick is not
     * read, unwritten slots are skipped), or -1 with no sample.
     */
    private static double measureMspt(MinecraftServer server, int n) {
        try {
            long[] times = server.getTickTimesNanos();
            int len = times.length, tick = server.getTickCount();
            long sum = 0;
            int count = 0;
            for (int k = 1; k <= Math.min(n, len - 1); k++) {
                long t = times[Math.floorMod(tick - k, len)];
                if (t > 0) { sum += t; count++; }
            }
            return count > 0 ? sum / 1e6 / count : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** MSPT of the last check. */
    public static double getLastMspt() {
        return lastMspt;
    }

    /** TPS of the last check: min(20, 1000 / MSPT). */
    public static double getLastTps() {
        return lastTps;
    }

    /** True while the emergency overlay throttles (overlay > 1). */
    public static boolean isEmergencyActive() {
        return TickControllerManager.getEmergencyOverlay() > 1;
    }

    /** True while paused by hand. */
    public static boolean isManualOverride() {
        return manualOverride;
    }

    /** Pause (true) or resume (false) the automatic adjustment; a pause holds the overlay. */
    public static void setManualOverride(boolean paused) {
        manualOverride = paused;
    }

    /** Drops the overlay back to 1 and restarts the check interval. */
    public static void resetEmergency() {
        ticksSinceCheck = 0;
        TickControllerManager.setEmergencyOverlay(1);
    }
}
