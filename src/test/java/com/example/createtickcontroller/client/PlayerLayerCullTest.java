/*
 * Checks that PlayerLayerCull.skip drops non-core render layers only for players beyond the
 * configured squared distance. The check covers the camera entity and a threshold of zero. The
 * test builds a bare Minecraft with a game renderer and installs it as the static instance through
 * reflection. It saves the distance setting and restores it, and clears the instance, in a finally
 * block. The set helper is public, so other tests reuse it.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.createtickcontroller.config.TickControllerClientConfig;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.junit.jupiter.api.Test;

public class PlayerLayerCullTest {
    /**
     * Writes a field declared directly on c, even a private one. Pass null as o for a static
     * field. Reflection exceptions are thrown to the caller.
     */
    public static void set(Class<?> c, Object o, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    @Test
    void skipsNonCoreLayersOfFarPlayersOnly() throws Exception {
        Minecraft mc = new Minecraft();
        mc.gameRenderer = new GameRenderer();
        set(net.minecraft.client.Camera.class, mc.gameRenderer.getMainCamera(), "initialized", true);
        set(Minecraft.class, null, "instance", mc);
        double old = TickControllerClientConfig.playerLayerDistanceSq;
        // Limit is 32 squared, which is 1024. At x = 40 the squared distance along x is 1600, so
        // the layer is skipped. At x = 20 it is 400, so the layer is kept.
        TickControllerClientConfig.playerLayerDistanceSq = 32 * 32;
        try {
            AbstractClientPlayer other = new AbstractClientPlayer(null) { };
            Object cape = new Object();
            other.setPos(40, 0, 0);
            assertTrue(PlayerLayerCull.skip(cape, other));
            assertFalse(PlayerLayerCull.skip(new HumanoidArmorLayer<>(), other)); // core layer
            other.setPos(20, 0, 0);
            assertFalse(PlayerLayerCull.skip(cape, other));
            AbstractClientPlayer self = new AbstractClientPlayer(null) { };
            self.setPos(40, 0, 0);
            mc.cameraEntity = self;
            assertFalse(PlayerLayerCull.skip(cape, self)); // the camera entity keeps its layers
            // Here a threshold of zero turns skipping off even for the far player.
            TickControllerClientConfig.playerLayerDistanceSq = 0;
            assertFalse(PlayerLayerCull.skip(cape, other)); // 0 = off
        } finally {
            TickControllerClientConfig.playerLayerDistanceSq = old;
            set(Minecraft.class, null, "instance", null);
        }
    }
}
