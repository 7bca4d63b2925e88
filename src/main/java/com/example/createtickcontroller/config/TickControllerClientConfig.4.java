package com.example.createtickcontroller.config;
import com.example.createtickcontroller.client.QualityPresets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.LoggerFactory;

// Client-only optimization toggles.
@EventBusSubscriber(modid = "createtickcontroller", bus = EventBusSubscriber.Bus.MOD)
public class TickControllerClientConfig {

    private static final ModConfigSpec.BooleanValue LIGHTWORKS_CHANGE_HISTORY;
    private static final ModConfigSpec.BooleanValue STATUE_TRANSLUCENT_RELAXED;
    private static final ModConfigSpec.BooleanValue STATUE_REPLAY_SHADOW;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEM_GLINT;
    private static final ModConfigSpec.BooleanValue CONTRAPTION_RENDER_FIXES;
    private static final ModConfigSpec.BooleanValue DYNAMIC_VISUAL_THROTTLE;
    private static final ModConfigSpec.IntValue DYNAMIC_VISUAL_FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue DYNAMIC_VISUAL_FAR_DIVISOR;
    private static final ModConfigSpec.IntValue SIGN_TEXT_DISTANCE;
    private static final ModConfigSpec.IntValue CREATE_DETAIL_DISTANCE;
    private static final ModConfigSpec.IntValue PARTICLE_COLLISION_HALF_RATE_DISTANCE;
    private static final ModConfigSpec.BooleanValue FTB_MINIMAP_FRAME_CACHE;
    private static final ModConfigSpec.BooleanValue ASYNC_SOUND_START;
    private static final ModConfigSpec.BooleanValue REMESH_SERVER_LIGHT_BORDER_ONLY;
    private static final ModConfigSpec.BooleanValue STATUE_IDLE_TICK_SKIP;
    private static final ModConfigSpec.IntValue FTB_MAP_DATA_LRU_REGIONS;
    private static final ModConfigSpec.BooleanValue BE_REPLAY;
    private static final ModConfigSpec.BooleanValue CHUNK_LOAD_SMOOTHING;
    private static final ModConfigSpec.IntValue CONFIG_VERSION;

    private static boolean migrationChecked;

    public static final ModConfigSpec SPEC;
    public static volatile String migration1718Note;
    public static final List<String> migration1718KeptOff;

    static void onLoad(ModConfigEvent event) {
        if (event instanceof ModConfigEvent.Unloading) {
            return;
        }
        if (event.getConfig().getSpec() != SPEC) {
            return;
        }
        applyRuntimeValues();
        migrate();
    }

    // Applies one-time migrations for older versions of the schema.
    private static void migrate() {
        // The flag is set before any work, so a load event that arrives while migration is running
        // returns here instead of migrating twice.
        if (migrationChecked) {
            return;
        }
        migrationChecked = true;
        try {
            int fileVersion = CONFIG_VERSION.get();
            // Up to date -- startup stays read-only instead of re-running migrations
            // every launch. Only writes/saves when something actually migrates below.
            if (fileVersion >= 1722) return;

            // Detection runs before any of the VANILLA resets below change a value.
            QualityPresets detected = QualityPresets.detect();
            if (detected == QualityPresets.VANILLA) {
                // Toggles introduced after the file's version are switched off for
                // VANILLA users.
                if (fileVersion < 1438) {
                    CONTRAPTION_RENDER_FIXES.set(false);
                    DYNAMIC_VISUAL_THROTTLE.set(false);
                    DYNAMIC_VISUAL_FULL_RATE_DISTANCE.set(24);
                    DYNAMIC_VISUAL_FAR_DIVISOR.set(1);
                    SIGN_TEXT_DISTANCE.set(0);
                    CREATE_DETAIL_DISTANCE.set(0);
                    PARTICLE_COLLISION_HALF_RATE_DISTANCE.set(0);
                }
                if (fileVersion < 1703) {
                    FLYWHEEL_ITEM_GLINT.set(false);
                    ASYNC_SOUND_START.set(false);
                    BE_REPLAY.set(false);
                    FTB_MINIMAP_FRAME_CACHE.set(false);
                    REMESH_SERVER_LIGHT_BORDER_ONLY.set(false);
                }
                if (fileVersion < 1704) {
                    FTB_MAP_DATA_LRU_REGIONS.set(0);
                }
                if (fileVersion < 1705) {
                    LIGHTWORKS_CHANGE_HISTORY.set(false);
                }
                if (fileVersion < 1720) {
                    STATUE_TRANSLUCENT_RELAXED.set(false);
                    STATUE_REPLAY_SHADOW.set(false);
                    STATUE_IDLE_TICK_SKIP.set(false);
                }
                if (fileVersion < 1722) {
                    CHUNK_LOAD_SMOOTHING.set(false);
                }
            }

            // Configs from before 1720 get their exact-optimization toggles re-evaluated.
            if (fileVersion < 1720) {
                migrateExact1718(fileVersion, detected);
            }

            // The version is bumped before re-applying and saving, so the saved file and the
            // runtime copy both reflect the migrated values.
            CONFIG_VERSION.set(1722);
            applyRuntimeValues();
            saveClientConfig();
        } catch (RuntimeException ignored) {
            // Must not break loading; clearing the flag lets the next load retry.
            migrationChecked = false;
        }
    }

        // Restores exact-optimization toggles that sit at their off value to their
        // defaults when the preset looks vanilla-like; the others are reported as kept off.
        private static void migrateExact1718(int fileVersion, QualityPresets detected) {
            Map<String, ModConfigSpec.ConfigValue<?>> values = allValues();
            int driven = 0;
            int drivenOff = 0;
            for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : values.entrySet()) {
                Object off = ExactOptimizations.exactOffValue(e.getKey());
                if (off != null && ExactOptimizations.presetDriven1717(e.getKey())) {
                    driven++;
                    if (Objects.equals(e.getValue().get(), off)) drivenOff++;
                }
            }
            // CUSTOM counts as vanilla-like only on a strict majority. With 5 preset-driven
            // toggles, 3 off gives 6 > 5 (yes), while 2 off gives 4 > 5 (no). With none, it is
            // never vanilla-like.
            boolean vanillaLike = detected == QualityPresets.VANILLA
                    || (detected == QualityPresets.CUSTOM && driven > 0 && drivenOff * 2 > driven);
            List<String> restored = new ArrayList<>();
            // The shared list is cleared so a retried migration does not report names twice.
            migration1718KeptOff.clear();
            for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : values.entrySet()) {
                String path = e.getKey();
                Object off = ExactOptimizations.exactOffValue(path);
                if (off == null) continue;
                // A raw type is used so the untyped default can be written back with set.
                ModConfigSpec.ConfigValue cv = e.getValue();
                // When the default already equals the off value, restoring it would change
                // nothing, so the toggle is neither restored nor reported.
                if (Objects.equals(cv.getDefault(), off)) continue;
                // Only toggles currently sitting at their off value are candidates.
                if (!Objects.equals(cv.get(), off)) continue;
                // Short name after the last dot: "a.b.glint" gives "glint". A path without a dot
                // gives -1 + 1 = 0, which keeps the whole path.
                String name = path.substring(path.lastIndexOf('.') + 1);
                if (vanillaLike && ExactOptimizations.presetDriven1717(path)) {
                    cv.set(cv.getDefault()); // true default
                    restored.add(name);
                } else {
                    migration1718KeptOff.add(name);
                }
            }
            String note = "configVersion " + fileVersion + " -> 1722, preset " + detected.name().toLowerCase(Locale.ROOT)
                    + (vanillaLike ? " (VANILLA switches)" : "")
                    + ": " + restored.size() + " exact optimization(s) turned back on (now driven by exactOptimizations)"
                    + (migration1718KeptOff.isEmpty() ? "" : "; left off because turned off by hand: " + String.join(", ", migration1718KeptOff));
            // The note is published only when something was restored. Kept-off-only results are
            // logged but leave the note null.
            if (restored.isEmpty()) {
                migration1718Note = null;
                if (!migration1718KeptOff.isEmpty()) {
                    LoggerFactory.getLogger("createtickcontroller").info("[CTC] 1.7.18 client config migration: {}", note);
                }
            } else {
                migration1718Note = note;
                LoggerFactory.getLogger("createtickcontroller").info("[CTC] 1.7.18 client config migration: {}", note);
            }
        }

        // Live value of a toggle: the raw value while exact optimizations are enabled
        // and not disabled on the client, otherwise the value ExactOptimizations derives.
        @SuppressWarnings("unchecked")
        private static <T> T g(ModConfigSpec.ConfigValue<T> value) {
            T raw = value.get();
            if (ExactOptimizations.exactEnabled && !ExactOptimizations.clientDisabled) return raw;
            // The unchecked cast assumes effective returns the same type as the raw value for this
            // path.
            return (T) ExactOptimizations.effective(value.getPath(), raw);
        }

    /**
     * Raw client-file value of a named boolean, given by short name or dotted path.
     * Reads the saved value itself, never the effective (exact-driven) value.
     * Returns false when no boolean toggle matches the key.
     */
    public static boolean fileBoolean(String key) {
        for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : allValues().entrySet()) {
            String path = e.getKey();
            // Matching requires a dot before the key, so "Glint" does not match "x.itemGlint".
            if (!path.equals(key) && !path.endsWith("." + key)) continue;
            // A match that is not a Boolean does not end the search. The first Boolean match wins.
            if (e.getValue().get() instanceof Boolean bool) return bool;
        }
        return false;
    }

}
