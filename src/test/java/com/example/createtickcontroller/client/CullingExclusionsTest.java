/*
 * Checks that CullingExclusions matches a class by its exact simple name or by a qualified-name
 * prefix, on top of built-in defaults, and that setting patterns advances its generation counter.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class CullingExclusionsTest {
    @Test
    void matchesPrefixOrSimpleNameOverTheDefaults() {
        try {
            int generation = CullingExclusions.generation;
            assertFalse(CullingExclusions.isExcluded(CullingExclusionsTest.class));
            // The surrounding spaces do not stop the simple-name match and the null entry is
            // tolerated; this single call is expected to raise generation by 2.
            CullingExclusions.setPatterns(Arrays.asList(" CullingExclusionsTest ", null, "java.util.Arr"));
            assertEquals(generation + 2, CullingExclusions.generation);
            assertTrue(CullingExclusions.isExcluded(CullingExclusionsTest.class));
            assertTrue(CullingExclusions.isExcluded(java.util.ArrayList.class));
            // java.util.List does not start with java.util.Arr, so the prefix excludes ArrayList
            // only. Contraption is excluded even though no pattern here names it, so it comes from
            // the defaults.
            assertFalse(CullingExclusions.isExcluded(java.util.List.class));
            assertTrue(CullingExclusions.isExcluded(com.simibubi.create.content.contraptions.Contraption.class));
        } finally {
            CullingExclusions.setPatterns(List.of());
        }
    }
}
