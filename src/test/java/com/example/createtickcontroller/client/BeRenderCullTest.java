/*
 * Checks that BeRenderCull.cullAtDispatcher drops block entities beyond the configured squared
 * distance or behind the camera. It also checks that they are kept when behind-camera culling is
 * off or their class matches a culling exclusion. The test writes the static client config fields
 * and clears the exclusion patterns. The finally block restores both, so later tests see the
 * original state.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

class BeRenderCullTest {
    /**
     * Minimal block entity placed on the z axis at the given offset; its simple class name is what
     * the exclusion pattern below matches.
     */
    static class Sign extends BlockEntity {
        Sign(int z) { super(null, new BlockPos(0, 0, z), null); }
    }

    @Test
    void culledBeyondTheDistanceAndBehindTheCameraUnlessExcluded() {
        boolean active = TickControllerClientConfig.otherBeRenderCullingActive;
        double distSq = TickControllerClientConfig.otherBeRenderDistanceSq;
        boolean behind = TickControllerClientConfig.behindCameraCulling;
        try {
            TickControllerClientConfig.otherBeRenderCullingActive = true;
            // 32 * 32 = 1024, so a sign at z = 40 (1600) is out of range and one at z = 10 (100)
            // is inside.
            TickControllerClientConfig.otherBeRenderDistanceSq = 32 * 32;
            TickControllerClientConfig.behindCameraCulling = true;
            // The camera sits at the origin and looks along +z.
            Camera camera = new Camera();
            assertFalse(BeRenderCull.cullAtDispatcher(new Sign(10), null, camera));
            assertTrue(BeRenderCull.cullAtDispatcher(new Sign(40), null, camera));
            // z = -10 is well inside the distance but behind a camera looking along +z, so only
            // the behind-camera rule culls it.
            assertTrue(BeRenderCull.cullAtDispatcher(new Sign(-10), null, camera));
            // Two blocks behind the eye is still within the padded box.
            assertFalse(BeRenderCull.cullAtDispatcher(new Sign(-2), null, camera));
            TickControllerClientConfig.behindCameraCulling = false;
            assertFalse(BeRenderCull.cullAtDispatcher(new Sign(-10), null, camera));
            // Matching the simple name Sign overrides the distance cull as well, so the z = 40
            // sign is kept.
            CullingExclusions.setPatterns(List.of("Sign"));
            assertFalse(BeRenderCull.cullAtDispatcher(new Sign(40), null, camera));
        } finally {
            CullingExclusions.setPatterns(List.of());
            TickControllerClientConfig.otherBeRenderCullingActive = active;
            TickControllerClientConfig.otherBeRenderDistanceSq = distSq;
            TickControllerClientConfig.behindCameraCulling = behind;
        }
    }
}
