/*
 * Checks nearLimitSq, the squared probe distance. The expected values are the square of the
 * smallest of the argument and any active culling distance, less two, capped at 30 before
 * squaring. When nothing remains, the result is -1. The culling statics are saved and restored in
 * finally.
 */
package com.example.createtickcontroller.client.flw;

import static com.example.createtickcontroller.client.flw.FlwCpuSkipHook.nearLimitSq;
import static com.example.createtickcontroller.config.TickControllerClientConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class FlwCpuSkipHookTest {
    @Test
    void probeStaysInsideViewAndCullingDistances() {
        boolean be = beRenderCullingActive, other = otherBeRenderCullingActive;
        int beDist = beRenderDistance, otherDist = otherBeRenderDistance;
        try {
            beRenderCullingActive = otherBeRenderCullingActive = false;
            // With culling off: 16 gives 14² = 196, 256 is capped to 30² = 900, and 2 leaves
            // nothing, giving -1.
            assertEquals(196, nearLimitSq(16));
            assertEquals(900, nearLimitSq(256));
            assertEquals(-1, nearLimitSq(2));
            // A block-entity culling distance of 10 undercuts 16: (10 - 2)² = 64.
            beRenderCullingActive = true;
            beRenderDistance = 10;
            assertEquals(64, nearLimitSq(16));
            // The smaller of the two active culling distances wins: (5 - 2)² = 9.
            otherBeRenderCullingActive = true;
            otherBeRenderDistance = 5;
            assertEquals(9, nearLimitSq(16));
        } finally {
            beRenderCullingActive = be;
            otherBeRenderCullingActive = other;
            beRenderDistance = beDist;
            otherBeRenderDistance = otherDist;
        }
    }
}
