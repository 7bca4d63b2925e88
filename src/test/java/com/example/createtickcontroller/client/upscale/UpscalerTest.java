/*
 * Checks that the applyConfig calls clamp the live values while status still shows the file
 * values. Render scale 30% becomes 50%, sharpness 120 becomes 100%, a null filter falls back to
 * fsr1, and an auto target of 300 FPS stays 300 in fileTarget but reads 240 live. The finally
 * block restores the defaults for other tests.
 */
package com.example.createtickcontroller.client.upscale;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UpscalerTest {
    @Test
    void clampsLiveValuesAndKeepsFileValues() {
        try {
            Upscaler.applyConfig(30, null, 120, 30, null, 120);
            RenderScaleAuto.applyConfig(true, 300, 95, true, 300, 95);
            String status = Upscaler.status();
            // "(file 30%)" appears because the live scale differs from the file value.
            assertTrue(status.startsWith("renderScale 50% (file 30%), filter fsr1, sharpness 100%"), status);
            assertTrue(status.contains("| auto ON: 100% (100% <-> 90%), target 240 FPS"), status);
            assertEquals(300, RenderScaleAuto.fileTarget);
            RenderScaleAuto.applyConfig(false, 10, 10, false, 10, 10);
            // Sharpness -5 clamps to 0, and with live and file scale both at 80 the file note is
            // left out.
            Upscaler.applyConfig(80, RenderScaleFilter.BILINEAR, -5, 80, RenderScaleFilter.BILINEAR, 0);
            assertTrue(Upscaler.status().startsWith("renderScale 80%, filter bilinear, sharpness 0% |"));
            assertTrue(Upscaler.status().contains("| auto off |"));
        } finally {
            Upscaler.applyConfig(100, null, 50, 100, RenderScaleFilter.FSR1, 50);
            RenderScaleAuto.applyConfig(false, 60, 50, false, 60, 50);
        }
    }
}
