/*
 * Drives DynamicTickController through stubbed server ticks whose measured tick time is forced to
 * a chosen value, then checks the emergency overlay divisor it produces. The config fields are set
 * to small numbers so each rise, fall and hold can be traced tick by tick, and are restored to
 * their defaults afterwards.
 */
package com.example.createtickcontroller;

import static com.example.createtickcontroller.config.TickControllerConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class DynamicTickControllerTest {
    /**
     * A stub server whose tickServer runs the given callback as one tick.
     */
    private final MinecraftServer server = new MinecraftServer();

    /** Runs n server ticks that each took {@code ms} milliseconds. */
    private int ticks(int n, double ms) {
        for (int i = 0; i < n; i++) {
            server.tickServer(() -> {
                // Every slot of the tick time buffer is set to ms, so any average over it equals
                // ms; 80 ms is stored as 80,000,000 ns.
                Arrays.fill(server.getTickTimesNanos(), (long) (ms * 1e6));
                DynamicTickController.onServerTick(server);
            });
        }
        // Returns the overlay after the last of the n ticks.
        return TickControllerManager.getEmergencyOverlay();
    }

    @Test
    void overlayRisesRecoversAndHoldsWhilePaused() {
        // Checks every 2 ticks, rises by 3 above 50 ms, falls by 1 below 40 ms, and caps at 5.
        emergencyUpdateInterval = 2;
        emergencyMsptThreshold = 50;
        emergencyRecoveryMspt = 40;
        emergencyIncrement = 3;
        emergencyDecrement = 1;
        emergencyMaxDivisor = 5;
        try {
            DynamicTickController.resetEmergency();
            assertEquals(1, ticks(1, 80)); // not a check tick yet
            // The second tick is a check: 80 ms is above 50, so 1 + 3 = 4.
            assertEquals(4, ticks(1, 80));
            assertEquals(80, DynamicTickController.getLastMspt(), 1e-9);
            // 1000 / 80 ms = 12.5 ticks per second.
            assertEquals(12.5, DynamicTickController.getLastTps(), 1e-9);
            assertTrue(DynamicTickController.isEmergencyActive());
            // Another check gives 4 + 3 = 7, which is held at the cap of 5.
            assertEquals(5, ticks(2, 80)); // capped at the maximum
            DynamicTickController.setManualOverride(true);
            assertEquals(5, ticks(2, 10)); // paused: held
            // 1000 / 10 ms would be 100, but the reported TPS stops at 20.
            assertEquals(20, DynamicTickController.getLastTps(), 1e-9);
            DynamicTickController.setManualOverride(false);
            // One check at 10 ms, below 40, gives 5 - 1 = 4.
            assertEquals(4, ticks(2, 10));
            assertEquals(4, ticks(2, 45)); // between the thresholds: held
            emergencyEnabled = false;
            // With emergency mode disabled, the overlay goes back to 1 even at 80 ms.
            assertEquals(1, ticks(2, 80));
        } finally {
            emergencyEnabled = true;
            emergencyUpdateInterval = 10;
            emergencyMsptThreshold = 55.0;
            emergencyRecoveryMspt = 45.0;
            emergencyIncrement = 2;
            emergencyDecrement = 1;
            emergencyMaxDivisor = 100;
            DynamicTickController.setManualOverride(false);
            DynamicTickController.resetEmergency();
            TickControllerManager.resetAll();
        }
    }
}
