/*
 * Checks the rule for whether two draws may swap order. Both footprints must be bounded, and then
 * the draws commute when their screen rectangles are disjoint, or when an opaque depth-writing
 * draw lies in front of a depth-tested one.
 */
package com.example.createtickcontroller.client.drawmerge;

import static com.example.createtickcontroller.client.drawmerge.DrawMerge.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DrawMergeTest {
    @Test
    void commutesWhenDisjointOrOpaqueInFront() {
        // Front writes depth and is opaque; back writes depth and is depth tested.
        int b = FP_BOUNDED, front = b | FP_DEPTH | FP_OPAQUE, back = b | FP_DEPTH | FP_DEPTH_TESTED;
        // Footprints {x0, y0, x1, y1, z0, z1}: a near box, a box beside it, a farther box overlapping the first.
        float[] f = {0, 0, 1, 1, .1f, .2f, 2, 0, 3, 1, .5f, .6f, .5f, .5f, 1.5f, 1.5f, .5f, .6f};
        assertTrue(commute(f, 0, b, f, 6, b));
        // A footprint without the bounded flag never commutes, even with a disjoint neighbour.
        assertFalse(commute(f, 0, 0, f, 6, b));
        assertFalse(commute(f, 0, b, f, 12, b));
        assertTrue(commute(f, 0, front, f, 12, back));
        assertTrue(commute(f, 12, back, f, 0, front));
        // Two overlapping depth-tested draws, neither opaque, must keep their order.
        assertFalse(commute(f, 0, back, f, 12, back));
        // The opaque draw is the farther box here, so it cannot hide the nearer one and the swap
        // is refused.
        assertFalse(commute(f, 12, front, f, 0, back));
    }
}
