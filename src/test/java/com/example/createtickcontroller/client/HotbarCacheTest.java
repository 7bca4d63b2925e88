/*
 * Checks HotbarCache: the first frame draws the hotbar slots into a cache, and a later frame with
 * the same items skips them. Changing a slot's stack forces a redraw. The test builds a Minecraft
 * with a window, a 320 by 240 render target and a timer that always returns 0, and installs it as
 * the singleton. It sets the cache to 1 Hz and restores the config and singleton afterwards.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class HotbarCacheTest {
    @Test
    void unchangedSlotsAreSkippedAndAChangedSlotRedraws() throws Exception {
        Minecraft mc = new Minecraft();
        PlayerLayerCullTest.set(Minecraft.class, mc, "window", new Window());
        PlayerLayerCullTest.set(Minecraft.class, mc, "mainRenderTarget", new TextureTarget(320, 240, true, false));
        PlayerLayerCullTest.set(Minecraft.class, mc, "timer", (DeltaTracker) running -> 0f);
        PlayerLayerCullTest.set(Minecraft.class, null, "instance", mc);
        int hz = TickControllerClientConfig.hotbarCacheHz;
        boolean on = TickControllerClientConfig.hotbarCache;
        TickControllerClientConfig.hotbarCacheHz = 1;
        TickControllerClientConfig.hotbarCache = true;
        try {
            GuiGraphics g = new GuiGraphics();
            AbstractClientPlayer player = new AbstractClientPlayer(null) { };
            Item apple = new Item();
            player.getInventory().items.set(0, new ItemStack(apple, 3));
            assertFalse(HotbarCache.skipSlot(g, player)); // first frame draws into the cache
            // Both slot calls of the first frame draw; endSlots then closes the frame, after which
            // an unchanged hotbar is skipped.
            assertFalse(HotbarCache.skipSlot(g, player));
            HotbarCache.endSlots(g);
            assertTrue(HotbarCache.skipSlot(g, player)); // nothing changed: the cached strip is used
            HotbarCache.endSlots(g);
            // Going from 3 to 2 of the same item counts as a change, so the slot is drawn again.
            player.getInventory().items.set(0, new ItemStack(apple, 2));
            assertFalse(HotbarCache.skipSlot(g, player));
            HotbarCache.endSlots(g);
        } finally {
            TickControllerClientConfig.hotbarCacheHz = hz;
            TickControllerClientConfig.hotbarCache = on;
            PlayerLayerCullTest.set(Minecraft.class, null, "instance", null);
        }
    }
}
