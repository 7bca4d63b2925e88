/*
 * Drives the client config spec through real file loads. It checks the effective static fields
 * against the file values, forced values while exact optimizations are off or the client is
 * disabled, a one-time migration of an old file, setting values by key, and quality presets.
 * load() rebuilds the registration every time so a test can reload a file, and each test writes to
 * its own temporary directory.
 */
package com.example.createtickcontroller.config;

import static com.example.createtickcontroller.config.TickControllerClientConfig.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.client.FtbMapPerfSwitches;
import com.example.createtickcontroller.client.QualityPresets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TickControllerClientConfigTest {
    /** Writes the client file into dir and loads it as the host does (ModConfigEvent on the mod bus), migration unchecked. */
    public static void load(Path dir, String toml) throws Exception {
        // Drops the earlier registration so the same mod id can be registered again in this JVM.
        ModConfigs.unregister("createtickcontroller");
        IEventBus bus = BusBuilder.builder().build();
        bus.register(TickControllerClientConfig.class);
        // Registering on a fresh bus lets the loading event reach the config class's handlers.
        new ModContainer("createtickcontroller", "1.0", bus).registerConfig(ModConfig.Type.CLIENT, SPEC);
        Files.writeString(dir.resolve("createtickcontroller-client.toml"), toml);
        // migrationChecked is private and static. Resetting it by reflection lets every load run
        // the migration check again.
        Field f = TickControllerClientConfig.class.getDeclaredField("migrationChecked");
        f.setAccessible(true);
        f.set(null, false);
        ModConfigs.loadConfigs(ModConfig.Type.CLIENT, dir);
    }

    /**
     * Reads the value held by the spec, the file side, rather than the effective static field.
     */
    static Object file(String path) {
        return allValues().get(path).get();
    }

    @Test
    void loadsFileAndAppliesEffectiveValues(@TempDir Path dir) throws Exception {
        List<String> keys = new ArrayList<>(allValues().keySet());
        // The count of 192 catches added or dropped keys, and the key order follows declaration.
        assertEquals(192, keys.size());
        assertEquals("general.exactOptimizations", keys.get(0));
        assertEquals("configVersion", keys.get(191));
        load(dir, "configVersion = 1722\n[clientTicks]\nfullRateDistance = 48\nreducedRateDistance = 32\nmidDivisor = 6\n"
                + "soundBudgetMs = 1.5\nbeRenderDistance = 48\n[ftbMap]\nftbMapDataLruRegions = 10\n");
        // reducedRateDistance 32 is raised to match fullRateDistance 48, whose square is 2304.
        assertEquals(48, reducedRateDistance);
        assertEquals(2304.0, fullRateDistanceSq);
        // midDivisor 6 gives mask -1, while 8 gives 7 further down.
        assertEquals(-1, midDivisorMask);
        assertEquals(3, farDivisorMask);
        // 1.5 ms becomes 1,500,000 ns.
        assertEquals(1_500_000L, soundBudgetNanos);
        // A beRenderDistance of 48 turns culling on.
        assertTrue(beRenderCullingActive);
        // An LRU size of 10 in the file is raised to 32 live.
        assertEquals(32, FtbMapPerfSwitches.dataLruRegions);

        // With exact optimizations off, render.flywheelItems is forced from true to false and
        // listed as "true->false".
        setExactOptimizations(false);
        assertEquals("true->false", forcedValues().get("render.flywheelItems"));
        assertTrue(distanceTickReduction);
        // Client-disabled mode turns distance reduction and culling off and shows 64 live, while
        // FileValues keeps the file's 48.
        setClientDisabled(true);
        assertFalse(distanceTickReduction);
        assertEquals(64, beRenderDistance);
        assertFalse(beRenderCullingActive);
        assertEquals(48, FileValues.beRenderDistance);
        setValues(true, 32, 64, 4); // /ctcclient default while disabled keeps the file's BE distance
        assertEquals(48, file("clientTicks.beRenderDistance"));
        // Leaving both modes restores the file's 48 and leaves nothing forced.
        setClientDisabled(false);
        setExactOptimizations(true);
        assertEquals(48, beRenderDistance);
        assertTrue(forcedValues().isEmpty());
    }

    @Test
    void migratesAnOldVanillaFileOnce(@TempDir Path dir) throws Exception {
        // A version 1700 file with many switches off.
        String vanilla = "configVersion = 1700\n[clientTicks]\ndistanceTickReduction = false\nmidDivisor = 2\nbeRenderDistance = 64\n"
                + "behindCameraCulling = false\nsoundDistanceCulling = false\n[render]\nbreakParticleDistance = 64\n"
                + "barrelCountCache = false\nflywheelItems = false\n";
        // The load migrates it: the version becomes 1722, chunkLoadSmoothing comes out off and
        // flywheelItems on, while barrelCountCache stays off as the file had it.
        load(dir, vanilla);
        assertEquals(1722, file("configVersion"));
        assertEquals(false, file("lows.chunkLoadSmoothing"));
        assertEquals(true, file("render.flywheelItems"));
        assertEquals(false, file("render.barrelCountCache"));
        assertTrue(migration1718Note.startsWith("configVersion 1700 -> 1722, preset vanilla (VANILLA switches): 1 exact"), migration1718Note);
        // Switches left off by the migration are listed by their short key.
        assertEquals(List.of("barrelCountCache"), migration1718KeptOff);
        // setByKey returns null on success and error text otherwise.
        assertNull(setByKey("chunkLoadSmoothing", "true"));
        // Reloading the rewritten file shows that the edit persisted and that no second migration
        // undoes it.
        load(dir, Files.readString(dir.resolve("createtickcontroller-client.toml")));
        assertEquals(true, file("lows.chunkLoadSmoothing"));
        assertTrue(Files.readString(dir.resolve("createtickcontroller-client.toml")).contains("configVersion = 1722"));
    }

    @Test
    void setByKeyAcceptsAndRejects(@TempDir Path dir) throws Exception {
        load(dir, "configVersion = 1722\n");
        // Short keys resolve to their section path, and errors name that full path.
        assertEquals("expected true/false for render.drawMerge", setByKey("drawMerge", "maybe"));
        assertEquals("value '120' rejected by spec for upscale.renderScale", setByKey("renderScale", "120"));
        assertEquals("unknown key 'x'", setByKey("x", "1"));
        assertTrue(setByKey("midDivisor", "x").startsWith("cannot parse 'x' for clientTicks.midDivisor"));
        // Key lookup ignores case. List values are split on commas and trimmed, and blank entries
        // are dropped.
        assertNull(setByKey("EXCLUSIONS", "a,, b "));
        assertEquals(List.of("a", "b"), file("beReplay.exclusions"));
        // The full dotted path is accepted too, and 8 gives mask 7.
        assertNull(setByKey("clientTicks.midDivisor", "8"));
        assertEquals(7, midDivisorMask);
        // nonDefaultValues reports changed entries as text.
        assertEquals("8", nonDefaultValues().get("clientTicks.midDivisor"));
        assertTrue(fileBoolean("flywheelItems"));
        // A partial name such as Items does not match flywheelItems.
        assertFalse(fileBoolean("Items"));
    }

    @Test
    void qualityPresetsApplyAndDetect(@TempDir Path dir) throws Exception {
        load(dir, "configVersion = 1722\n");
        // A file with only the version detects as NORMAL.
        assertEquals(QualityPresets.NORMAL, QualityPresets.detect());
        // Each preset, once applied, is detected back and writes its own distance and sound
        // budget. Particle fast paths are on for every preset except VANILLA.
        for (QualityPresets p : List.of(QualityPresets.POTATO, QualityPresets.VANILLA, QualityPresets.ULTRA)) {
            p.apply();
            assertEquals(p, QualityPresets.detect());
            assertEquals(p.beRenderDistance, file("clientTicks.beRenderDistance"));
            assertEquals(p.soundBudgetMs, file("clientTicks.soundBudgetMs"));
            assertEquals(p != QualityPresets.VANILLA, file("render.particleFastPaths"));
        }
    }
}
