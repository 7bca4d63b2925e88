/*
 * Checks when a visual may take over from CPU rendering. The hook stays not ready until markLive
 * is called and is ready afterwards. inRenderRange accepts positions inside the given range, which
 * the block-entity culling distance tightens while culling is on. The config statics are saved and
 * restored in a finally block.
 */
package com.example.createtickcontroller.client.flw;

import static com.example.createtickcontroller.config.TickControllerClientConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class FlwCpuSkipHookReadyTest {
    @Test
    void visualTakesOverOnceTheHookFiredAndOnlyInRange() {
        FlwCpuSkipHook hook = new FlwCpuSkipHook("test renderer", 16);
        BlockPos pos = new BlockPos(10, 64, -3);
        Vec3 adjacent = new Vec3(10.5, 65.5, -2.5); // within 2 blocks: in view without a camera look-up
        // The hook is not marked live yet, so even a camera beside the block is refused.
        assertFalse(hook.ready(pos, adjacent, false));
        hook.markLive();
        // Once markLive has run, ready holds even with no camera position.
        assertTrue(hook.ready(pos, null, true));
        boolean culling = beRenderCullingActive;
        double distSq = beRenderDistanceSq;
        try {
            beRenderCullingActive = false;
            // Measured from the block centre (10.5, 64.5, -2.5), these cameras are 63.9 and 64.0
            // away. 64.0 is rejected, so the limit of 64 is exclusive.
            assertTrue(FlwItemVisuals.inRenderRange(null, pos, new Vec3(10.5, 64.5, 61.4), false, 64));
            assertFalse(FlwItemVisuals.inRenderRange(null, pos, new Vec3(10.5, 64.5, 61.5), false, 64));
            beRenderCullingActive = true;
            beRenderDistanceSq = 32 * 32;
            // With culling on at 32 blocks, a camera exactly 32.0 away is rejected even though the
            // range argument is 64.
            assertFalse(FlwItemVisuals.inRenderRange(null, pos, new Vec3(10.5, 64.5, 29.5), false, 64));
        } finally {
            beRenderCullingActive = culling;
            beRenderDistanceSq = distSq;
        }
    }
}
