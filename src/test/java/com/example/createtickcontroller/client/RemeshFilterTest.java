/*
 * Checks that server-sent light only marks a chunk section for remeshing when the incoming layer
 * differs from what the client already holds. A stub light engine returns one shared layer for
 * every section, so each incoming layer is compared against it. For each section,
 * beforeServerSection records a verdict, allowServerSectionDirty consults it, and
 * afterServerSectionDirty ends the cycle. The global switches are saved, forced on for the check,
 * and put back at the end.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LayerLightEventListener;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.junit.jupiter.api.Test;

class RemeshFilterTest {
    @Test
    void serverLightMarksOnlyChangedSections() {
        // Every section reports this fresh layer as its current light, so a fresh DataLayer passed
        // in below counts as unchanged.
        DataLayer current = new DataLayer();
        LevelLightEngine engine = new LevelLightEngine() {
            @Override
            public LayerLightEventListener getLayerListener(LightLayer layer) {
                return new LayerLightEventListener() {
                    public int getLightValue(BlockPos pos) { return 0; }
                    public DataLayer getDataLayerData(SectionPos pos) { return current; }
                };
            }
        };
        // The switches are static and shared with other tests, so their prior values are kept here
        // and restored afterwards.
        boolean skip = RemeshSwitches.skipIdenticalServerLight, border = RemeshSwitches.serverLightBorderOnly;
        RemeshSwitches.skipIdenticalServerLight = true;
        RemeshSwitches.serverLightBorderOnly = false;
        byte[] changed = new byte[2048];
        // A single differing byte is enough for the incoming layer to count as changed.
        changed[100] = 0x37;
        RemeshFilter.beforeServerSection(engine, LightLayer.SKY, SectionPos.of(1, 2, 3), new DataLayer());
        assertFalse(RemeshFilter.allowServerSectionDirty(null, 1, 2, 3)); // same light: not remeshed
        RemeshFilter.beforeServerSection(engine, LightLayer.SKY, SectionPos.of(1, 2, 3), new DataLayer(changed));
        assertTrue(RemeshFilter.allowServerSectionDirty(null, 1, 2, 3));
        // Closes the cycle for this section before the next verdict is recorded.
        RemeshFilter.afterServerSectionDirty();
        // The data matches again, but the query below names y=4 while the verdict was recorded for
        // y=3, so the dirty mark is let through.
        RemeshFilter.beforeServerSection(engine, LightLayer.SKY, SectionPos.of(1, 2, 3), new DataLayer());
        assertTrue(RemeshFilter.allowServerSectionDirty(null, 1, 2, 4)); // the verdict was for another section
        RemeshSwitches.skipIdenticalServerLight = skip;
        RemeshSwitches.serverLightBorderOnly = border;
    }
}
