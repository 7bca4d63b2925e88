/*
 * Checks ClientTickGate.shouldSkip, which thins client ticks of Create smart block entities by
 * their distance from the camera. The test swaps in its own Minecraft singleton by reflection,
 * with a level and a game renderer whose camera sits at the origin. It counts how many of eight
 * consecutive game ticks each block entity is allowed to run, then restores the saved singleton.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.config.TickControllerClientConfigTest;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientTickGateTest {
    /**
     * ClientLevel whose game time the test sets directly, so each shouldSkip call sees a chosen
     * tick.
     */
    static class World extends ClientLevel {
        World() { super(Level.OVERWORLD); }
        void at(long t) { gameTime = t; }
    }

    static SmartBlockEntity be(World level, int x) {
        SmartBlockEntity be = new SmartBlockEntity(null, new BlockPos(x, 0, 0), null) {};
        be.setLevel(level);
        return be;
    }

    /** How many of 8 consecutive game ticks the block entity runs. */
    static int ticks(World level, SmartBlockEntity be) {
        int n = 0;
        // Eight ticks divide evenly by both divisors, so one tick in 2 gives 4 and one tick in 4
        // gives 2.
        for (long t = 100; t < 108; t++) {
            level.at(t);
            if (!ClientTickGate.shouldSkip(be)) n++;
        }
        return n;
    }

    @Test
    void farBlockEntitiesTickOncePerDivisor(@TempDir Path dir) throws Exception {
        // Full rate up to 32 blocks, one tick in 2 up to 64, one tick in 4 beyond.
        TickControllerClientConfigTest.load(dir, "configVersion = 1722\n[clientTicks]\nfullRateDistance = 32\n"
                + "reducedRateDistance = 64\nmidDivisor = 2\nfarDivisor = 4\n");
        Field instance = Minecraft.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object saved = instance.get(null);
        Minecraft mc = new Minecraft();
        World level = new World(), other = new World();
        mc.level = level;
        mc.gameRenderer = new GameRenderer(); // camera at 0, 0, 0
        instance.set(null, mc);
        try {
            // x = 20 is within 32 (all 8 ticks), x = 50 is in the middle band (8 / 2 = 4), and x =
            // 100 is far (8 / 4 = 2).
            assertEquals(8, ticks(level, be(level, 20)));
            assertEquals(4, ticks(level, be(level, 50)));
            assertEquals(2, ticks(level, be(level, 100)));
            // A block entity whose level is not mc.level is not thinned, even at x = 100.
            assertEquals(8, ticks(other, be(other, 100)));
            SmartBlockEntity virtual = be(level, 100);
            // Virtual block entities are not thinned, and once the controller is disabled, nothing
            // is thinned.
            virtual.markVirtual();
            assertEquals(8, ticks(level, virtual));
            TickControllerClientConfig.setEnabled(false);
            assertEquals(8, ticks(level, be(level, 100)));
        } finally {
            instance.set(null, saved);
        }
    }
}
