/*
 * Pins progress. The expected values clamp to 0 below zero, reach 0.5 at 2.5 and hold 1 at 20,
 * then fall back through 0.5 at 47.5 to 0 at 50.
 */
package com.example.createtickcontroller.client.flw;

import static com.example.createtickcontroller.client.flw.PrinterHeadVisual.progress;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrinterHeadVisualTest {
    @Test
    void headsFollowTheCpuAnimation() {
        assertEquals(0, progress(-1));
        assertEquals(.5f, progress(2.5f));
        assertEquals(1, progress(20));
        assertEquals(.5f, progress(47.5f));
        assertEquals(0, progress(50));
    }
}
