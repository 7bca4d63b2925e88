/*
 * Checks that the rain splash wrapper in ParticleRainSplashMixin spawns only a share of rain
 * particles and sets ParticleFastPaths.spawningRainSplash while the wrapped spawn runs. The
 * private wrapper is called by reflection on a subclass instance. The Operation passed in records
 * the flag at the moment of each spawn.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.createtickcontroller.config.TickControllerClientConfigTest;
import com.example.createtickcontroller.mixin.client.ParticleRainSplashMixin;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
class ParticleFastPathsTest {
    static class Renderer extends ParticleRainSplashMixin { }

    @Test
    void rainSplashesAreThinnedAndFlagged(@TempDir Path dir) throws Exception {
        // With rainSplashThinning = 3, seven RAIN calls are expected to spawn three particles,
        // each with the flag set.
        TickControllerClientConfigTest.load(dir, "configVersion = 1722\n[render]\nrainSplashThinning = 3\n");
        Method splash = ParticleRainSplashMixin.class.getDeclaredMethod("createTickController$splash", ClientLevel.class,
                ParticleOptions.class, double.class, double.class, double.class, double.class, double.class, double.class, Operation.class);
        splash.setAccessible(true);
        List<Boolean> spawned = new ArrayList<>();
        Operation<Void> add = args -> {
            spawned.add(ParticleFastPaths.spawningRainSplash);
            return null;
        };
        Renderer renderer = new Renderer();
        for (int i = 0; i < 7; i++) splash.invoke(renderer, null, ParticleTypes.RAIN, 0, 0, 0, 0, 0, 0, add);
        assertEquals(List.of(true, true, true), spawned);
        // A SPLASH particle is not thinned and spawns with the flag false.
        splash.invoke(renderer, null, ParticleTypes.SPLASH, 0, 0, 0, 0, 0, 0, add);
        assertEquals(List.of(true, true, true, false), spawned);
        // The flag is clear again after the wrapper returns.
        assertFalse(ParticleFastPaths.spawningRainSplash);
    }
}
