package com.example.createtickcontroller.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

@EventBusSubscriber(modid = "createtickcontroller", bus = EventBusSubscriber.Bus.MOD)
public class TickControllerClientConfig {
    private static final ModConfigSpec.BooleanValue EXACT_OPTIMIZATIONS;
    private static final ModConfigSpec.BooleanValue DISABLE_CLIENT_SIDE;
    private static final ModConfigSpec.BooleanValue DISTANCE_TICK_REDUCTION;
    private static final ModConfigSpec.IntValue FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue REDUCED_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue MID_DIVISOR;
    private static final ModConfigSpec.IntValue FAR_DIVISOR;
    private static final ModConfigSpec.IntValue BE_RENDER_DISTANCE;
    private static final ModConfigSpec.BooleanValue SOUND_LOCAL_CULLING;
    private static final ModConfigSpec.IntValue SOUND_CULL_DISTANCE;
    private static final ModConfigSpec.IntValue SOUND_PROTECT_DISTANCE;
    private static final ModConfigSpec.BooleanValue RAGDOLL_FAST_MOB_RENDER;
    private static final ModConfigSpec.BooleanValue RAGDOLL_SKIN_CACHE;
    private static final ModConfigSpec.BooleanValue RAGDOLL_LIGHT_PLAYER_LIMBS;
    private static final ModConfigSpec.IntValue ITEM_STACK_COPIES;
    private static final ModConfigSpec.IntValue BREAK_PARTICLE_DISTANCE;
    private static final ModConfigSpec.IntValue BREAK_PARTICLE_THINNING;
    private static final ModConfigSpec.IntValue BREAK_OVERLAY_DISTANCE;
    private static final ModConfigSpec.BooleanValue HOTBAR_CACHE;
    private static final ModConfigSpec.IntValue RAIN_SPLASH_THINNING;

    private static final ModConfigSpec.BooleanValue PARTICLE_FAST_PATHS;

    private static final ModConfigSpec.BooleanValue LIGHTWORKS_CHANGE_HISTORY;

    private static final ModConfigSpec.BooleanValue STATUE_TRANSLUCENT_RELAXED;

    private static final ModConfigSpec.BooleanValue STATUE_REPLAY_SHADOW;

    private static final ModConfigSpec.BooleanValue THIRD_PARTY_TICK_FIXES;

    private static final ModConfigSpec.IntValue PLAYER_LAYER_DISTANCE;

    private static final ModConfigSpec.BooleanValue FLAT_CRACK_OVERLAY;

    private static final ModConfigSpec.BooleanValue FTB_MINIMAP_BATCHING;

    private static final ModConfigSpec.IntValue FTB_MINIMAP_ICON_HZ;

    private static final ModConfigSpec.IntValue PARTICLE_COLLISION_DISTANCE;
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

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_QUAD_SORT_POINT;
    private static final ModConfigSpec.BooleanValue STATUE_IDLE_TICK_SKIP;
    private static final ModConfigSpec.BooleanValue IRIS_MOD_FLUSH_SKIP;
    private static final ModConfigSpec.IntValue FTB_MAP_DATA_LRU_REGIONS;
    private static final ModConfigSpec.BooleanValue BE_REPLAY;
    private static final ModConfigSpec.IntValue RENDER_SCALE;
    private static final ModConfigSpec.EnumValue<com.example.createtickcontroller.client.upscale.RenderScaleFilter> RENDER_SCALE_FILTER;
    private static final ModConfigSpec.IntValue RENDER_SCALE_SHARPNESS;
    private static final ModConfigSpec.BooleanValue CHUNK_LOAD_SMOOTHING;

    private static final ModConfigSpec.BooleanValue RENDER_SCALE_AUTO;
    private static final ModConfigSpec.IntValue RENDER_SCALE_AUTO_TARGET;
    private static final ModConfigSpec.IntValue RENDER_SCALE_AUTO_MIN;

    public static void setLowsPresetSwitches(boolean on) {
        CHUNK_LOAD_SMOOTHING.set(on);
        // Runtime values are applied before saving, so the change takes effect even if the save
        // fails.
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderScalePercent(int pct) {
        // The percentage is clamped to 50..100 before storing, so 30 becomes 50 and 120 becomes
        // 100.
        RENDER_SCALE.set(Math.max(50, Math.min(100, pct)));
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderScaleAuto(boolean on) {
        RENDER_SCALE_AUTO.set(on);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderScaleAutoValues(boolean on, int targetFps, int minPercent) {
        RENDER_SCALE_AUTO.set(on);
        // The target frame rate is clamped to 20..240 and the minimum scale to 50..90, so 300 fps
        // is stored as 240 and 95 percent as 90.
        RENDER_SCALE_AUTO_TARGET.set(Math.max(20, Math.min(240, targetFps)));
        RENDER_SCALE_AUTO_MIN.set(Math.max(50, Math.min(90, minPercent)));
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderScaleValues(int pct, com.example.createtickcontroller.client.upscale.RenderScaleFilter filter, int sharpnessPct) {
        RENDER_SCALE.set(Math.max(50, Math.min(100, pct)));
        if (filter != null) {
            RENDER_SCALE_FILTER.set(filter);
        }
        // Sharpness is clamped to 0..100. A null filter leaves the stored filter unchanged while
        // scale and sharpness are still written.
        RENDER_SCALE_SHARPNESS.set(Math.max(0, Math.min(100, sharpnessPct)));
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderSwitches(boolean on) {
        // Every switch in this block follows the group both ways, on and off.
        HOTBAR_CACHE.set(on);
        PARTICLE_FAST_PATHS.set(on);
        FLAT_CRACK_OVERLAY.set(on);
        THIRD_PARTY_TICK_FIXES.set(on);
        FTB_MINIMAP_BATCHING.set(on);
        CONTRAPTION_RENDER_FIXES.set(on);
        DYNAMIC_VISUAL_THROTTLE.set(on);
        FLYWHEEL_ITEM_GLINT.set(on);
        ASYNC_SOUND_START.set(on);
        LIGHTWORKS_CHANGE_HISTORY.set(on);
        STATUE_TRANSLUCENT_RELAXED.set(on);
        STATUE_REPLAY_SHADOW.set(on);
        STATUE_IDLE_TICK_SKIP.set(on);
        if (!on) {
            // These are only switched off with the group, never switched on by it
            IRIS_MOD_FLUSH_SKIP.set(false);
            IRIS_BATCH_QUAD_SORT_POINT.set(false);
            BE_REPLAY.set(false);
            FTB_MINIMAP_FRAME_CACHE.set(false);
            REMESH_SERVER_LIGHT_BORDER_ONLY.set(false);
            // A region count of 0 is written alongside the other switches that are only ever
            // turned off here.
            FTB_MAP_DATA_LRU_REGIONS.set(0);
        }
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setExactOptimizations(boolean on) {
        EXACT_OPTIMIZATIONS.set(on);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setClientDisabled(boolean on) {
        DISABLE_CLIENT_SIDE.set(on);
        applyRuntimeValues();
        saveClientConfig();
    }

    /**
     * Stored value of the exact-optimizations switch.
     */
    public static boolean exactOptimizationsSetting() {
        return EXACT_OPTIMIZATIONS.get();
    }

    /**
     * Stored value of the client disable switch.
     */
    public static boolean clientDisabledSetting() {
        return DISABLE_CLIENT_SIDE.get();
    }

    /**
     * Short names of keys that have an exact-off value differing from their default
     * and are currently set to that off value.
     */
    public static List<String> exactKeysOffByHand() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : allValues().entrySet()) {
            Object off = ExactOptimizations.exactOffValue(e.getKey());
            // A null off value means the key takes no part in exact optimizations.
            if (off == null) {
                continue;
            }
            try {
                // A key is listed only when its exact-off value differs from its default and its
                // current value equals that off value. Keys whose off value is the default never
                // count as switched off by hand.
                if (!Objects.equals(e.getValue().getDefault(), off) && Objects.equals(e.getValue().get(), off)) {
                    // Only the text after the last dot is kept. A key without a dot is kept whole,
                    // because lastIndexOf returns -1 and the substring then starts at 0.
                    out.add(e.getKey().substring(e.getKey().lastIndexOf('.') + 1));
                }
            } catch (RuntimeException ignored) {
                // skip this key
            }
        }
        return out;
    }

    /**
     * Number of keys whose exact-off value differs from their default.
     */
    public static int exactKeysPresent() {
        int n = 0;
        for (Map.Entry<String, ModConfigSpec.ConfigValue<?>> e : allValues().entrySet()) {
            Object off = ExactOptimizations.exactOffValue(e.getKey());
            // Keys whose off value equals their default are not counted, matching the rule in
            // exactKeysOffByHand.
            if (off != null && !Objects.equals(e.getValue().getDefault(), off)) {
                n++;
            }
        }
        return n;
    }

    /**
     * These values are stored as given, with no clamping here, unlike the render-scale setters.
     */
    public static void setDetailValues(int dvFullDist, int dvFarDivisor, int signDist,
                                       int detailDist, int particleHalfRateDist) {
        DYNAMIC_VISUAL_FULL_RATE_DISTANCE.set(dvFullDist);
        DYNAMIC_VISUAL_FAR_DIVISOR.set(dvFarDivisor);
        SIGN_TEXT_DISTANCE.set(signDist);
        CREATE_DETAIL_DISTANCE.set(detailDist);
        PARTICLE_COLLISION_HALF_RATE_DISTANCE.set(particleHalfRateDist);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setFtbMinimapIconHz(int hz) {
        FTB_MINIMAP_ICON_HZ.set(hz);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setParticleCollisionDistance(int distance) {
        PARTICLE_COLLISION_DISTANCE.set(distance);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderExtras(int stackCopies, int breakParticleDist,
                                       int breakParticleThinning, int breakOverlayDist,
                                       int rainSplashThinning, int playerLayerDist) {
        RAIN_SPLASH_THINNING.set(rainSplashThinning);
        PLAYER_LAYER_DISTANCE.set(playerLayerDist);
        ITEM_STACK_COPIES.set(stackCopies);
        BREAK_PARTICLE_DISTANCE.set(breakParticleDist);
        BREAK_PARTICLE_THINNING.set(breakParticleThinning);
        BREAK_OVERLAY_DISTANCE.set(breakOverlayDist);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRagdollValues(boolean fastMobRender, boolean skinCache, boolean lightPlayerLimbs) {
        RAGDOLL_FAST_MOB_RENDER.set(fastMobRender);
        RAGDOLL_SKIN_CACHE.set(skinCache);
        RAGDOLL_LIGHT_PLAYER_LIMBS.set(lightPlayerLimbs);
        applyRuntimeValues();
        saveClientConfig();
    }

    /**
     * Keeps the current block-entity render distance.
     */
    public static void setValues(boolean enabled, int fullDistance, int reducedDistance, int farDivisor) {
        // Calls the five-argument overload so that this setter applies runtime values and saves
        // only once.
        setValues(enabled, fullDistance, reducedDistance, farDivisor, FileValues.beRenderDistance);
    }

    public static void setValues(boolean enabled, int fullDistance, int reducedDistance, int farDivisor, int beRenderDistance) {
        DISTANCE_TICK_REDUCTION.set(enabled);
        FULL_RATE_DISTANCE.set(fullDistance);
        // The reduced-rate distance is raised to at least the full-rate distance, so the reduced
        // band never ends before the full band. With full 32 and reduced 16, both are stored as
        // 32.
        REDUCED_RATE_DISTANCE.set(Math.max(reducedDistance, fullDistance));
        FAR_DIVISOR.set(farDivisor);
        BE_RENDER_DISTANCE.set(beRenderDistance);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setMidDivisor(int mid) {
        MID_DIVISOR.set(mid);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setSoundLocalCulling(boolean enabled) {
        SOUND_LOCAL_CULLING.set(enabled);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setSoundProtectDistance(int distance) {
        SOUND_PROTECT_DISTANCE.set(distance);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setSoundGate(int cullDistance, double budgetMs, int protectDistance) {
        SOUND_CULL_DISTANCE.set(cullDistance);
        SOUND_BUDGET_MS.set(budgetMs);
        SOUND_PROTECT_DISTANCE.set(protectDistance);
        applyRuntimeValues();
        saveClientConfig();
    }

    /**
     * All four values are written before one apply and one save, so the runtime never sees a
     * partly updated group.
     */
    public static void setSableValues(boolean tickReduction, int fullRateDist, int renderDist, boolean soundProjection) {
        SABLE_TICK_REDUCTION.set(tickReduction);
        SABLE_FULL_RATE_DISTANCE.set(fullRateDist);
        SABLE_RENDER_DISTANCE.set(renderDist);
        SABLE_SOUND_PROJECTION.set(soundProjection);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setRenderDistance(int distance) {
        BE_RENDER_DISTANCE.set(distance);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setOtherRenderDistance(int distance) {
        OTHER_BE_RENDER_DISTANCE.set(distance);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setBeReplay(boolean enabled) {
        BE_REPLAY.set(enabled);
        applyRuntimeValues();
        saveClientConfig();
    }

    public static void setCullingFlags(boolean behindCamera, boolean soundDistanceCulling) {
        BEHIND_CAMERA_CULLING.set(behindCamera);
        SOUND_DISTANCE_CULLING.set(soundDistanceCulling);
        applyRuntimeValues();
        saveClientConfig();
    }

    /**
     * Switches distance tick reduction on or off.
     */
    public static void setEnabled(boolean enabled) {
        DISTANCE_TICK_REDUCTION.set(enabled);
        applyRuntimeValues();
        saveClientConfig();
    }

    /**
     * All values of the spec, found recursively: key = path joined with ".".
     */
    public static Map<String, ModConfigSpec.ConfigValue<?>> allValues() {
        // LinkedHashMap keeps the spec's declaration order, so every listing built from this map
        // comes out in a stable order.
        Map<String, ModConfigSpec.ConfigValue<?>> out = new java.util.LinkedHashMap<>();
        collectValues(SPEC.getValues().valueMap(), out);
        return out;
    }

    /**
     * Nested sections are walked recursively. Each value is keyed by its own full path joined with
     * ".", not by its position in the map.
     */
    private static void collectValues(Map<String, Object> map, Map<String, ModConfigSpec.ConfigValue<?>> out) {
        for (Object v : map.values()) {
            if (v instanceof ModConfigSpec.ConfigValue<?> cv) {
                out.put(String.join(".", cv.getPath()), cv);
            } else if (v instanceof UnmodifiableConfig sub) {
                collectValues(sub.valueMap(), out);
            }
        }
    }

    /**
     * Keys whose effective value differs from the file value (key -> "file->effective").
     */
    public static java.util.Map<String, String> forcedValues() {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        for (var e : allValues().entrySet()) {
            try {
                Object file = e.getValue().get();
                Object eff = g(e.getValue());
                // Only keys whose two values differ are listed, formatted like "32->16".
                if (!java.util.Objects.equals(file, eff)) {
                    out.put(e.getKey(), file + "->" + eff);
                }
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    /**
     * Values that differ from their defaults (key -> value).
     */
    public static java.util.Map<String, String> nonDefaultValues() {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        for (var e : allValues().entrySet()) {
            try {
                Object cur = e.getValue().get();
                Object def = e.getValue().getDefault();
                if (!java.util.Objects.equals(cur, def)) {
                    out.put(e.getKey(), String.valueOf(cur));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    /**
     * Sets a value by full path or last path segment. Returns null on success, otherwise an error message.
     */
    public static String setByKey(String key, String raw) {
        ModConfigSpec.ConfigValue<?> target = null;
        String matched = null;
        for (var e : allValues().entrySet()) {
            String path = e.getKey();
            String last = path.substring(path.lastIndexOf('.') + 1);
            // Matching ignores case and accepts either the full path or the last segment. A second
            // match returns the ambiguity error at once, naming both paths, and nothing is set.
            if (path.equalsIgnoreCase(key) || last.equalsIgnoreCase(key)) {
                if (target != null) {
                    return "ambiguous key '" + key + "' (" + matched + ", " + path + ")";
                }
                target = e.getValue();
                matched = path;
            }
        }
        if (target == null) {
            return "unknown key '" + key + "'";
        }
        Object def = target.getDefault();
        Object value;
        try {
            // The parser is chosen from the type of the default value, so the stored type always
            // matches it.
            if (def instanceof Boolean) {
                // Only "true" or "false", in any case, are accepted, because Boolean.parseBoolean
                // would turn any other text into false.
                if (!raw.equalsIgnoreCase("true") && !raw.equalsIgnoreCase("false")) {
                    return "expected true/false for " + matched;
                }
                value = Boolean.parseBoolean(raw);
            } else if (def instanceof Integer) {
                // A number that fails to parse throws NumberFormatException, which is reported by
                // the catch below as a parse error.
                value = Integer.parseInt(raw);
            } else if (def instanceof Long) {
                value = Long.parseLong(raw);
            } else if (def instanceof Double) {
                value = Double.parseDouble(raw);
            } else if (def instanceof Enum<?> ev) {
                // Upper-casing uses Locale.ROOT so enum names parse the same under every default
                // locale.
                value = Enum.valueOf(ev.getDeclaringClass(), raw.toUpperCase(java.util.Locale.ROOT));
            } else if (def instanceof List) {
                List<String> list = new ArrayList<>();
                // Input is split on commas, blank items are dropped and the rest trimmed, so "a,,
                // b " gives [a, b]. An empty string gives an empty list.
                for (String s : raw.split(",")) {
                    if (!s.isBlank()) {
                        list.add(s.trim());
                    }
                }
                value = list;
            } else {
                value = raw;
            }
        } catch (RuntimeException ex) {
            return "cannot parse '" + raw + "' for " + matched + ": " + ex.getMessage();
        }
        try {
            // The value is checked against the spec before set, so a value the spec rejects is
            // reported and never stored.
            if (!target.getSpec().test(value)) {
                return "value '" + raw + "' rejected by spec for " + matched;
            }
            ((ModConfigSpec.ConfigValue<Object>) target).set(value);
            applyRuntimeValues();
            saveClientConfig();
        } catch (RuntimeException ex) {
            return "set failed for " + matched + ": " + ex;
        }
        // Null means the value was set, applied and saved.
        return null;
    }

    /**
     * Saves the first CLIENT config of this mod; errors are ignored.
     */
    private static void saveClientConfig() {
        try {
            // Only the first CLIENT config of this mod is saved. The method returns after it even
            // when it has no loaded config yet.
            for (var c : ModConfigs.getModConfigs("createtickcontroller")) {
                if (c.getType() == ModConfig.Type.CLIENT) {
                    var lc = c.getLoadedConfig();
                    if (lc != null) {
                        lc.save();
                    }
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
