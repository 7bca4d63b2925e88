/*
 * Pins the five floats meshVertex returns for chosen vertex indices of the two crossed quads,
 * which the boolean selects, so the UV bands each quad carries stay fixed.
 */
package com.example.createtickcontroller.client.flw;

import static com.example.createtickcontroller.client.flw.ChainLinkModels.meshVertex;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChainLinkModelsTest {
    @Test
    void crossedQuadsCarryTheirUvBands() {
        // Indices 0 and 10 come from the unflipped quad, and 5 and 15 from the flipped one.
        assertArrayEquals(new float[]{0, 1, .09375f, .1875f, 0}, meshVertex(false, 0));
        assertArrayEquals(new float[]{-.09375f, 0, 0, .1875f, 1}, meshVertex(false, 10));
        assertArrayEquals(new float[]{0, 0, -.0625f, .25f, 1}, meshVertex(true, 5));
        assertArrayEquals(new float[]{.0625f, 1, 0, .1875f, 0}, meshVertex(true, 15));
    }
}
