/*
 * Checks that GuiBlitBatch collects blits for one GuiGraphics and one texture into a single draw.
 * The pending draw is issued when the texture changes or at a fence. The test marks the current
 * thread as the render thread by reflection and turns status bar batching on. The finally block
 * ends the batch and restores both.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class GuiBlitBatchTest {
    @Test
    void mergesBlitsOfOneAtlasAndFlushesAtAFence() throws Exception {
        Field thread = RenderSystem.class.getDeclaredField("renderThread");
        thread.setAccessible(true);
        Object renderThread = thread.get(null);
        thread.set(null, Thread.currentThread());
        boolean on = TickControllerClientConfig.statusBarBatching;
        TickControllerClientConfig.statusBarBatching = true;
        GuiGraphics g = new GuiGraphics();
        ResourceLocation a = ResourceLocation.parse("minecraft:a"), b = ResourceLocation.parse("minecraft:b");
        try {
            assertTrue(GuiBlitBatch.begin(g));
            // defer returns false for any GuiGraphics other than the one given to begin, so that
            // blit is not taken into the batch.
            assertFalse(GuiBlitBatch.defer(new GuiGraphics(), a, 0, 9, 0, 9, 0, 0, 1, 0, 1)); // other graphics
            // These counters are static and keep growing across tests, so the checks compare
            // against the values read here.
            long draws = GuiBlitBatch.batchDraws, quads = GuiBlitBatch.deferredQuads;
            assertTrue(GuiBlitBatch.defer(g, a, 0, 9, 0, 9, 0, 0, 1, 0, 1));
            assertTrue(GuiBlitBatch.defer(g, a, 9, 18, 0, 9, 0, 0, 1, 0, 1));
            assertEquals(draws, GuiBlitBatch.batchDraws);
            // Switching from texture a to b forces the two pending a blits to be drawn as one
            // batch.
            assertTrue(GuiBlitBatch.defer(g, b, 0, 9, 0, 9, 0, 0, 1, 0, 1)); // new atlas: the two blits of a draw once
            assertEquals(draws + 1, GuiBlitBatch.batchDraws);
            GuiBlitBatch.fence();
            assertEquals(draws + 2, GuiBlitBatch.batchDraws);
            // Three quads deferred in all, two for a and one for b, drawn in two batches.
            assertEquals(quads + 3, GuiBlitBatch.deferredQuads);
        } finally {
            GuiBlitBatch.end();
            thread.set(null, renderThread);
            TickControllerClientConfig.statusBarBatching = on;
        }
    }
}
