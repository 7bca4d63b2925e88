/*
 * Loads a server config file from a temporary directory. It checks that the loading event copies
 * values into the TickControllerConfig statics, adds listed types to the blacklist and toggles
 * BezierRuntimeCache, and that later blacklist edits are written back to the file. The server
 * ModConfig is reused if one is registered, and otherwise registered under a test file name. The
 * finally block deletes the file and reloads, so defaults return for other tests.
 */
package com.example.createtickcontroller.config;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.BezierRuntimeCache;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TickControllerConfigTest {
    @Test
    void loadSetsFieldsAndBlacklistAndBlacklistEditsAreSaved(@TempDir Path dir) throws Exception {
        // Reuses the server config registered earlier if present, so the same mod id is not
        // registered twice.
        ModConfig cfg = ModConfigs.getModConfigs(CreateTickController.MOD_ID).stream()
                .filter(c -> c.getType() == ModConfig.Type.SERVER).findFirst()
                .orElseGet(() -> ModConfigs.register(new ModConfig(ModConfig.Type.SERVER, TickControllerConfig.SPEC,
                        new ModContainer(CreateTickController.MOD_ID, "0", null), "ctc-test-server.toml")));
        Path file = dir.resolve(cfg.getFileName());
        Files.writeString(file, """
                [emergency]
                msptThreshold = 42.5
                updateInterval = 7
                [blacklist]
                types = ["MillstoneBlockEntity"]
                [compat]
                bezierRuntimeCache = false
                """);
        // A private bus with the config class registered. The Loading event is posted by hand
        // after loadConfigs has read the file.
        IEventBus bus = BusBuilder.builder().build();
        bus.register(TickControllerConfig.class);
        try {
            ModConfigs.loadConfigs(ModConfig.Type.SERVER, dir);
            bus.post(new ModConfigEvent.Loading(cfg));
            assertEquals(42.5, TickControllerConfig.emergencyMsptThreshold);
            assertEquals(7, TickControllerConfig.emergencyUpdateInterval);
            assertFalse(BezierRuntimeCache.enabled);
            assertTrue(TickControllerManager.isBlacklisted("MillstoneBlockEntity"));
            // Listed types are added to the default blacklist rather than replacing it.
            assertTrue(TickControllerManager.isBlacklisted("PackagerBlockEntity")); // defaults stay
            // addToBlacklist saves through the config, so the new entry shows up in the file.
            TickControllerManager.addToBlacklist("DrillBlockEntity");
            assertTrue(Files.readString(file).contains("\"DrillBlockEntity\""));
        } finally {
            Files.delete(file); // back to the defaults
            ModConfigs.loadConfigs(ModConfig.Type.SERVER, dir);
            bus.post(new ModConfigEvent.Loading(cfg));
            // Clears the blacklist and divisor changes made above.
            TickControllerManager.resetAll();
        }
        // Reloaded without a file, the threshold is back at its default of 55.0.
        assertEquals(55.0, TickControllerConfig.emergencyMsptThreshold);
    }
}
