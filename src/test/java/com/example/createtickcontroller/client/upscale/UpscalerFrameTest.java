/*
 * Walks the per-frame hooks frameStart, beginLevel, endLevel and frameEnd with no shader program
 * linked, and checks that the level is not redirected and that status says why. It also plants a
 * leftover scaled target, checks that frameStart drops it, and checks that beginLevel stays
 * inactive at 100%. The finally block clears the target and restores the config.
 */
package com.example.createtickcontroller.client.upscale;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.TextureTarget;
import org.junit.jupiter.api.Test;

class UpscalerFrameTest {
    @Test
    void frameHooksSkipWithoutLinkedShadersAndDropAStrayRedirect() {
        try {
            // 75% scale, so only the missing shaders keep the redirect off.
            Upscaler.applyConfig(75, RenderScaleFilter.BILINEAR, 50, 75, RenderScaleFilter.BILINEAR, 50);
            Upscaler.frameStart();
            Upscaler.beginLevel();
            // No program linked here, so the level is drawn unscaled and the status says why.
            assertFalse(Upscaler.active());
            Upscaler.endLevel();
            Upscaler.frameEnd();
            assertTrue(Upscaler.status().contains("| not applied: upscale shaders not loaded |"), Upscaler.status());
            // A redirect whose endLevel never ran is dropped by the next frame start.
            Upscaler.scaledTarget = new TextureTarget(8, 6, true, false);
            assertTrue(Upscaler.active());
            Upscaler.frameStart();
            assertFalse(Upscaler.active());
            // At 100% there is nothing to scale, and the status reports the inactive state with
            // the percentage.
            Upscaler.applyConfig(100, RenderScaleFilter.FSR1, 50, 100, RenderScaleFilter.FSR1, 50);
            Upscaler.beginLevel();
            assertFalse(Upscaler.active());
            assertTrue(Upscaler.status().contains("| inactive (100%) |"), Upscaler.status());
        } finally {
            Upscaler.scaledTarget = null;
            Upscaler.applyConfig(100, null, 50, 100, RenderScaleFilter.FSR1, 50);
        }
    }
}
