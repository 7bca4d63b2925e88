package com.example.createtickcontroller.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.example.createtickcontroller.client.QualityPresets;
import com.example.createtickcontroller.client.upscale.RenderScaleFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.slf4j.LoggerFactory;

/**
 * Static methods in this class marked with the subscribe annotation are registered on the mod
 * event bus for the given mod id, not on the game bus. The id must match the mod's own id, or
 * nothing is registered.
 */
@EventBusSubscriber(modid = "createtickcontroller", bus = EventBusSubscriber.Bus.MOD)
public class TickControllerClientConfig {

    /**
     * Static fields are initialised in textual order, so the builder is declared before every
     * value and exists before any static block that defines them. Each value returned by the
     * builder can be read only after the spec built from it has been loaded. Reading one earlier
     * throws instead of returning the default.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // 渲染缩放
    private static final ModConfigSpec.IntValue RENDER_SCALE;
    /**
     * Each ModConfigSpec value here is static final with no initialiser. The compiler therefore
     * requires each one to be assigned exactly once during static initialisation. A newly added
     * field that is never defined, or is defined twice, will not compile.
     */
    private static final ModConfigSpec.EnumValue<RenderScaleFilter> RENDER_SCALE_FILTER;
    /**
     * The enum value is stored in the file by constant name. Renaming or removing a
     * RenderScaleFilter constant makes a saved name no longer match. The spec then treats that
     * entry as invalid and replaces it with the default.
     */
    private static final ModConfigSpec.IntValue RENDER_SCALE_SHARPNESS;
    private static final ModConfigSpec.BooleanValue ENTITY_RAIN_CHECK_SKIP;
    private static final ModConfigSpec.BooleanValue PARTICLE_AIR_SECTION_SKIP;
    private static final ModConfigSpec.BooleanValue RENDER_SCALE_AUTO;
    private static final ModConfigSpec.IntValue RENDER_SCALE_AUTO_TARGET;
    private static final ModConfigSpec.IntValue RENDER_SCALE_AUTO_MIN;
    private static final ModConfigSpec.BooleanValue EXACT_OPTIMIZATIONS;

    /**
     * Every setting is private. Code outside this class can reach a value only through members of
     * this class, which keeps the set of readers in one place.
     */
    private static final ModConfigSpec.BooleanValue DISABLE_CLIENT_SIDE;

    private static final ModConfigSpec.BooleanValue DISTANCE_TICK_REDUCTION;

    private static final ModConfigSpec.IntValue FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue REDUCED_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue MID_DIVISOR;
    private static final ModConfigSpec.IntValue FAR_DIVISOR;
    private static final ModConfigSpec.IntValue BE_RENDER_DISTANCE;
    private static final ModConfigSpec.IntValue OTHER_BE_RENDER_DISTANCE;
    private static final ModConfigSpec.BooleanValue BEHIND_CAMERA_CULLING;
    private static final ModConfigSpec.BooleanValue SOUND_DISTANCE_CULLING;
    private static final ModConfigSpec.BooleanValue SOUND_LOCAL_CULLING;
    private static final ModConfigSpec.IntValue SOUND_CULL_DISTANCE;
    private static final ModConfigSpec.IntValue SOUND_SPAM_CAP;
    private static final ModConfigSpec.IntValue SOUND_MAX_PER_TICK;
    private static final ModConfigSpec.IntValue SOUND_SPAM_CAP_PER_SECOND;
    /**
     * Double values accept fractional input from the file. A value written as a whole number still
     * reads back as a double.
     */
    private static final ModConfigSpec.DoubleValue SOUND_BUDGET_MS;
    private static final ModConfigSpec.IntValue SOUND_PROTECT_DISTANCE;
    /**
     * The wildcard element type matches what a list definition on the builder returns. Elements
     * read through it are always Strings. Through this type nothing but null can be added, so the
     * list is treated as read-only here.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> CULLING_EXCLUSIONS;

    private static final ModConfigSpec.BooleanValue SABLE_TICK_REDUCTION;
    private static final ModConfigSpec.IntValue SABLE_FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue SABLE_RENDER_DISTANCE;
    private static final ModConfigSpec.BooleanValue SABLE_SOUND_PROJECTION;
    private static final ModConfigSpec.BooleanValue RAGDOLL_FAST_MOB_RENDER;
    private static final ModConfigSpec.BooleanValue RAGDOLL_SKIN_CACHE;
    private static final ModConfigSpec.BooleanValue RAGDOLL_LIGHT_PLAYER_LIMBS;
    private static final ModConfigSpec.BooleanValue BEZIER_RUNTIME_CACHE;
    private static final ModConfigSpec.BooleanValue BARREL_COUNT_CACHE;
    private static final ModConfigSpec.BooleanValue MODEL_PART_LOOKUP_CACHE;
    private static final ModConfigSpec.IntValue ITEM_STACK_COPIES;
    private static final ModConfigSpec.IntValue BREAK_PARTICLE_DISTANCE;
    private static final ModConfigSpec.IntValue BREAK_PARTICLE_THINNING;
    private static final ModConfigSpec.IntValue BREAK_OVERLAY_DISTANCE;
    private static final ModConfigSpec.BooleanValue HARVESTER_FLYWHEEL_VISUAL;
    private static final ModConfigSpec.BooleanValue HOTBAR_CACHE;
    private static final ModConfigSpec.IntValue HOTBAR_CACHE_HZ;
    private static final ModConfigSpec.IntValue RAIN_SPLASH_THINNING;
    private static final ModConfigSpec.BooleanValue PARTICLE_FAST_PATHS;
    private static final ModConfigSpec.BooleanValue LIGHTWORKS_OVERLAY_CACHE;
    private static final ModConfigSpec.BooleanValue LIGHTWORKS_OVERLAY_CULLING;
    private static final ModConfigSpec.BooleanValue LIGHTWORKS_CHANGE_HISTORY;
    private static final ModConfigSpec.BooleanValue LIGHTWORKS_BEAM_FAST;
    private static final ModConfigSpec.BooleanValue LIGHTWORKS_BODY_REPLAY;
    private static final ModConfigSpec.BooleanValue STATUE_BODY_PARTS_CACHE;
    private static final ModConfigSpec.BooleanValue STATUE_SKIN_CACHE;
    private static final ModConfigSpec.BooleanValue STATUE_NAME_CACHE;
    private static final ModConfigSpec.BooleanValue STATUE_BODY_REPLAY;
    private static final ModConfigSpec.BooleanValue STATUE_BAKE;
    private static final ModConfigSpec.BooleanValue STATUE_REPLAY;
    private static final ModConfigSpec.BooleanValue STATUE_BAKE_IRIS;
    private static final ModConfigSpec.BooleanValue STATUE_TRANSLUCENT_RELAXED;
    private static final ModConfigSpec.BooleanValue STATUE_REPLAY_SHADOW;

    // 装饰实体/方块渲染开关
    private static final ModConfigSpec.BooleanValue DECO_ARMOR_STANDS;
    private static final ModConfigSpec.BooleanValue DECO_ITEM_FRAMES;
    private static final ModConfigSpec.BooleanValue DECO_PAINTINGS;
    private static final ModConfigSpec.BooleanValue DECO_SIGNS;

    private static final ModConfigSpec.BooleanValue THIRD_PARTY_TICK_FIXES;
    private static final ModConfigSpec.IntValue PLAYER_LAYER_DISTANCE;

    private static final ModConfigSpec.BooleanValue FLAT_CRACK_OVERLAY;
    private static final ModConfigSpec.BooleanValue CLIENT_TICKER_PARKING;
    // FTB Chunks 小地图
    private static final ModConfigSpec.BooleanValue FTB_MINIMAP_BATCHING;
    private static final ModConfigSpec.IntValue FTB_MINIMAP_ICON_HZ;
    private static final ModConfigSpec.BooleanValue FTB_MAP_ICON_BACKGROUND;
    private static final ModConfigSpec.IntValue PARTICLE_COLLISION_DISTANCE;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_DEPOT;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_FILTERS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_BASIN;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_BELT;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_PRINTER_HEADS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_PARTIALS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_FACTORY_PATHS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_GPU_DEBUG;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEM_GLINT;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_MISC;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_MESH_KEEP_ALIVE;
    private static final ModConfigSpec.BooleanValue CONTRAPTION_RENDER_FIXES;
    private static final ModConfigSpec.BooleanValue DYNAMIC_VISUAL_THROTTLE;
    private static final ModConfigSpec.IntValue DYNAMIC_VISUAL_FULL_RATE_DISTANCE;
    private static final ModConfigSpec.IntValue DYNAMIC_VISUAL_FAR_DIVISOR;
    private static final ModConfigSpec.IntValue SIGN_TEXT_DISTANCE;
    private static final ModConfigSpec.IntValue CREATE_DETAIL_DISTANCE;
    private static final ModConfigSpec.IntValue PARTICLE_COLLISION_HALF_RATE_DISTANCE;
    private static final ModConfigSpec.BooleanValue SHADER_SAMPLER_FAST_PATH;
    private static final ModConfigSpec.BooleanValue ANIMATE_TICK_BIOME_SKIP;
    private static final ModConfigSpec.BooleanValue GUI_TEXT_BATCHING;
    private static final ModConfigSpec.BooleanValue SODIUM_SECTION_CACHE_CLEANUP;
    // 方块实体剔除
    private static final ModConfigSpec.BooleanValue BE_GLOBAL_SECTION_CULL;
    private static final ModConfigSpec.BooleanValue BE_SECTION_VERDICTS;
    private static final ModConfigSpec.BooleanValue BE_SLOT_CACHE;
    private static final ModConfigSpec.BooleanValue BE_SECTION_FILTER;
    private static final ModConfigSpec.BooleanValue BE_HINT_RESYNC;
    private static final ModConfigSpec.BooleanValue XAERO_RADAR_INVISIBLE_FAST_PATH;
    private static final ModConfigSpec.BooleanValue FLW_FLAP_UPDATE_SKIP;
    private static final ModConfigSpec.BooleanValue FANCYMENU_THREADLOCAL_FAST_PATH;
    private static final ModConfigSpec.BooleanValue STATUS_BAR_BATCHING;
    private static final ModConfigSpec.BooleanValue IRIS_BATCH_SAME_TYPE_FAST_PATH;
    private static final ModConfigSpec.BooleanValue IRIS_BATCH_FAST_QUAD_SORT;
    private static final ModConfigSpec.BooleanValue IRIS_BATCH_STATE_TRANSITIONS;
    private static final ModConfigSpec.BooleanValue FLW_INSTANCER_DIRTY_FLAGS;
    private static final ModConfigSpec.IntValue FLW_STAGING_FENCE_INTERVAL;
    private static final ModConfigSpec.BooleanValue FLW_MESH_POOL_INCREMENTAL;
    private static final ModConfigSpec.BooleanValue FTB_MINIMAP_FRAME_CACHE;
    private static final ModConfigSpec.IntValue FTB_MINIMAP_FRAME_MAX_AGE_MS;
    private static final ModConfigSpec.DoubleValue FTB_MINIMAP_FRAME_MOVE_BLOCKS;
    private static final ModConfigSpec.DoubleValue FTB_MINIMAP_FRAME_YAW_DEGREES;
    private static final ModConfigSpec.BooleanValue APPLESKIN_BLIT_BATCHING;
    private static final ModConfigSpec.BooleanValue ASYNC_SOUND_START;
    private static final ModConfigSpec.IntValue ASYNC_SOUND_MAX_PENDING;

    private static final ModConfigSpec.BooleanValue PARKED_TICKER_CACHE;
    private static final ModConfigSpec.BooleanValue AMBIENT_SOUNDS_CACHES;
    private static final ModConfigSpec.BooleanValue ANIMATE_TICK_BIOME_CACHE;
    private static final ModConfigSpec.BooleanValue FLW_MERGE_TAIL_CLEAR;
    private static final ModConfigSpec.BooleanValue FLW_DIRTY_SET_TEST_FIRST;

    private static final ModConfigSpec.BooleanValue SKY_COLOR_FRAME_MEMO;

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_RING_UPLOAD;
    // 绘制合并
    private static final ModConfigSpec.BooleanValue DRAW_MERGE;
    private static final ModConfigSpec.IntValue DRAW_MERGE_VERIFY_SAMPLES;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_STATS;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_FINE_BOXES;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_FORWARD;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_RING;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_SHADER_KEEP;
    private static final ModConfigSpec.BooleanValue DRAW_MERGE_TEXTURE_DEFER;
    private static final ModConfigSpec.BooleanValue BE_LIGHT_CACHE;
    private static final ModConfigSpec.IntValue BE_LIGHT_CACHE_REFRESH_FRAMES;
    private static final ModConfigSpec.BooleanValue COGWHEEL_CHAIN_FAST_LIGHTER;
    private static final ModConfigSpec.BooleanValue BE_REPLAY_BULK_COPY;
    private static final ModConfigSpec.BooleanValue GAUGE_SHADING_FAST_CAPTURE;
    private static final ModConfigSpec.BooleanValue CRACK_GEOMETRY_CACHE;
    private static final ModConfigSpec.BooleanValue SABLE_EMPTY_LAYER_SKIP;
    private static final ModConfigSpec.BooleanValue VEIL_UNIFORM_HASH_LOOKUP;
    private static final ModConfigSpec.BooleanValue REMESH_SKIP_IDENTICAL_SERVER_LIGHT;
    private static final ModConfigSpec.BooleanValue REMESH_SKIP_UNCHANGED_LIGHT_SECTIONS;
    private static final ModConfigSpec.BooleanValue REMESH_SERVER_LIGHT_BORDER_ONLY;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_CHAIN_CONVEYOR_CHAINS;
    private static final ModConfigSpec.BooleanValue FACTORY_PANEL_WHOLE_SKIP;
    private static final ModConfigSpec.BooleanValue SHADER_UNIFORM_DEDUPE;
    private static final ModConfigSpec.BooleanValue SHADER_SAMPLER_MAP_MIRROR;

    private static final ModConfigSpec.BooleanValue SODIUM_SPRITE_MARK_DEDUPE;
    private static final ModConfigSpec.BooleanValue IRIS_BATCH_VEIL_INERT_SHARDS;

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_SHADER_KEEP;

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_RENDER_ORDER_CACHE;

    private static final ModConfigSpec.BooleanValue IRIS_FLUSH_SWEEP_SKIP;
    private static final ModConfigSpec.BooleanValue IRIS_FLUSH_EMPTY_READY_UP_SKIP;
    private static final ModConfigSpec.BooleanValue IRIS_FLUSH_SEGMENT_MERGE;

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_RING_UPLOAD_SHADERS;

    private static final ModConfigSpec.BooleanValue IRIS_BATCH_QUAD_SORT_POINT;

    private static final ModConfigSpec.BooleanValue STATUE_IDLE_TICK_SKIP;

    private static final ModConfigSpec.BooleanValue PUT_BULK_DATA_SCRATCH;
    private static final ModConfigSpec.BooleanValue IRIS_CUSTOM_UNIFORM_DEDUPE;
    private static final ModConfigSpec.BooleanValue IRIS_FRAMEBUFFER_REBIND_SKIP;
    private static final ModConfigSpec.BooleanValue IRIS_MOD_FLUSH_SKIP;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_COGWHEEL_CHAINS;
    private static final ModConfigSpec.BooleanValue FLYWHEEL_ITEMS_STATIC_OVERRIDES;
    private static final ModConfigSpec.BooleanValue ROTATING_OVERSTRESS_DEDUPE;
    private static final ModConfigSpec.BooleanValue FLW_MERGE_SKIP_CLEAN;
    private static final ModConfigSpec.BooleanValue FACTORY_PATH_POSE_PREFIX;
    private static final ModConfigSpec.BooleanValue EVENT_BUS_ANNOTATION_FAST_PATH;
    // FTB 全屏地图
    private static final ModConfigSpec.BooleanValue FTB_MAP_LOCK_FREE_TILES;
    private static final ModConfigSpec.BooleanValue FTB_MAP_READ_OUTSIDE_LOCK;
    private static final ModConfigSpec.BooleanValue FTB_MAP_BUFFERED_REGION_RENDER;
    private static final ModConfigSpec.BooleanValue FTB_MAP_SKIP_EMPTY_REGIONS;
    private static final ModConfigSpec.IntValue FTB_MAP_TILE_INITS_PER_FRAME;
    private static final ModConfigSpec.BooleanValue FTB_MAP_SKIP_REDUNDANT_CLEAR;
    private static final ModConfigSpec.BooleanValue FTB_MAP_FAST_REGION_DECODE;
    private static final ModConfigSpec.BooleanValue FTB_MAP_RENDER_PRIORITY;
    private static final ModConfigSpec.IntValue FTB_MAP_DATA_LRU_REGIONS;
    private static final ModConfigSpec.IntValue FTB_MAP_IMAGE_BUDGET_MB;
    private static final ModConfigSpec.BooleanValue FTB_MAP_GRID_BATCHING;
    private static final ModConfigSpec.BooleanValue FTB_MAP_TILE_FILTER_DEDUPE;
    private static final ModConfigSpec.BooleanValue BE_REPLAY;
    private static final ModConfigSpec.IntValue BE_REPLAY_REVALIDATE_MS;
    private static final ModConfigSpec.IntValue BE_REPLAY_STABLE_CAPTURES;
    private static final ModConfigSpec.IntValue BE_REPLAY_CAPTURE_SPACING_TICKS;
    private static final ModConfigSpec.DoubleValue BE_REPLAY_CAMERA_MOVE_BLOCKS;
    private static final ModConfigSpec.IntValue BE_REPLAY_MEMORY_MB;
    private static final ModConfigSpec.IntValue BE_REPLAY_MAX_VERTICES;
    private static final ModConfigSpec.BooleanValue BE_REPLAY_AUTO_EXCLUDE;
    /**
     * This has the same wildcard list type as the culling exclusions, with the same read-only use.
     * An empty list in the file is a valid value and stays distinct from an absent entry, which
     * falls back to the default.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BE_REPLAY_EXCLUSIONS;

    private static final ModConfigSpec.BooleanValue RL_PARSE_CACHE;
    private static final ModConfigSpec.BooleanValue SPARK_BACKGROUND_OFF;
    private static final ModConfigSpec.BooleanValue CHUNK_LOAD_SMOOTHING;

    /**
     * This holds the version number stored in the file and is kept separate from the compile-time
     * constant below. That constant is a constant variable, so its value is copied into every
     * class that references it. Changing it needs those classes recompiled to take effect.
     */
    private static final ModConfigSpec.IntValue CONFIG_VERSION;

    // 当前配置版本号
    private static final int CURRENT_CONFIG_VERSION = 1722;


    // Client-side tick, render, sound and particle tuning values, plus a nested holder of
    // file-backed copies of some of them.
    private static final int CONFIG_VERSION_1438 = 1438;

    private static boolean migrationChecked;

    /**
     * A blank static final, so Java requires it to be assigned exactly once in a static
     * initializer of this class; migration1718KeptOff has the same rule.
     */
    public static final ModConfigSpec SPEC;

    /**
     * This stays true until applyRuntimeValues overwrites it with the value from the file.
     */
    public static boolean distanceTickReduction = true;

    public static int fullRateDistance = 32;

    public static int reducedRateDistance = 64;

    public static int midDivisor = 2;

    public static int farDivisor = 4;

    public static int beRenderDistance = 64;

    public static int otherBeRenderDistance = 64;

    public static boolean behindCameraCulling = true;

    public static boolean soundDistanceCulling = true;

    public static boolean soundLocalCulling = true;

    public static int soundCullDistance = 48;

    public static int soundSpamCap = 6;

    public static int soundMaxPerTick = 16;

    public static int soundSpamCapPerSecond = 10;

    // Per-tick time budget for sound handling, in nanoseconds.
    public static long soundBudgetNanos = 2000000L;

    public static int soundProtectDistance = 8;

    /**
     * Square of the soundProtectDistance default, 8 * 8 = 64; keep the two in step.
     */
    public static double soundProtectDistanceSq = 8.0 * 8.0;

    public static boolean sableTickReduction = true;

    public static int sableFullRateDistance = 32;

    public static int sableRenderDistance = 48;

    public static boolean sableSoundProjection = true;

    public static boolean ragdollFastMobRender = true;

    public static boolean ragdollSkinCache = true;

    public static boolean ragdollLightPlayerLimbs = true;

    public static boolean modelPartLookupCache = true;

    public static int itemStackCopies = 0;

    public static int breakParticleDistance = 48;

    /**
     * Square of breakParticleDistance, 48 * 48 = 2304.
     */
    public static double breakParticleDistanceSq = 48.0 * 48.0;

    public static int breakParticleThinning = 1;

    public static int breakOverlayDistance = 32;

    /**
     * Square of breakOverlayDistance, 32 * 32 = 1024.
     */
    public static double breakOverlayDistanceSq = 32.0 * 32.0;

    public static boolean harvesterFlywheelVisual = true;

    public static boolean hotbarCache = true;

    public static int hotbarCacheHz = 20;

    public static int rainSplashThinning = 1;

    public static boolean particleFastPaths = true;

    public static boolean lightworksOverlayCache = true;

    public static boolean lightworksOverlayCulling = true;

    public static boolean lightworksChangeHistory = true;

    public static boolean lightworksBeamFast = true;

    public static boolean lightworksBodyReplay = true;

    public static boolean thirdPartyTickFixes = true;

    public static int playerLayerDistance = 0;

    /**
     * Zero, matching playerLayerDistance = 0, since 0 * 0 = 0.
     */
    public static double playerLayerDistanceSq = 0.0;

    public static boolean flatCrackOverlay = true;

    public static boolean clientTickerParking = true;

    public static boolean ftbMinimapBatching = true;

    public static int ftbMinimapIconHz = 10;

    public static boolean ftbMapIconBackground = false;

    public static boolean statusBarBatching = true;

    public static int particleCollisionDistance = 32;

    public static double particleCollisionDistanceSq = 32.0 * 32.0;

    public static boolean flywheelItems = true;

    public static boolean flywheelItemsDepot = true;

    public static boolean flywheelItemsFilters = true;

    public static boolean flywheelItemsBasin = true;

    public static boolean flywheelItemsBelt = true;

    public static boolean flywheelPrinterHeads = true;

    public static boolean flywheelPartials = true;

    public static boolean flywheelFactoryPaths = true;

    public static boolean flywheelGpuDebug = false;

    public static boolean flywheelItemGlint = true;

    public static boolean flywheelItemsMisc = true;

    public static boolean flywheelMeshKeepAlive = true;

    public static boolean contraptionRenderFixes = true;

    public static boolean dynamicVisualThrottle = true;

    public static int dynamicVisualFullRateDistance = 24;

    public static int dynamicVisualFarDivisor = 2;

    public static int signTextDistance = 0;

    public static int createDetailDistance = 0;

    public static int particleCollisionHalfRateDistance = 0;

    public static double particleCollisionHalfRateDistanceSq = 0.0;

    /**
     * Default is the square of the fullRateDistance default, 32 * 32 = 1024; change both together.
     * reducedRateDistanceSq at 167 follows the same rule, 64 * 64 = 4096.
     */
    public static double fullRateDistanceSq = 32.0 * 32.0;

    public static double reducedRateDistanceSq = 64.0 * 64.0;

    public static int midDivisorMask = 1;

    /**
     * Defaults equal farDivisor - 1 (4 - 1 = 3), and midDivisorMask at 169 equals midDivisor - 1
     * (2 - 1 = 1). For non-negative x, x & 3 equals x % 4 only because 4 is a power of two, so a
     * divisor such as 3 would need a different mask rule.
     */
    public static int farDivisorMask = 3;

    /**
     * Square of beRenderDistance, 64 * 64 = 4096; otherBeRenderDistanceSq follows the same rule.
     */
    public static double beRenderDistanceSq = 64.0 * 64.0;

    public static double otherBeRenderDistanceSq = 64.0 * 64.0;

    public static boolean beRenderCullingActive = false;

    public static boolean otherBeRenderCullingActive = false;

    /**
     * Square of sableRenderDistance, 48 * 48 = 2304; sableFullRateDistanceSq below is 32 * 32 =
     * 1024.
     */
    public static double sableRenderDistanceSq = 48.0 * 48.0;

    public static boolean sableRenderCullingActive = false;

    public static double sableFullRateDistanceSq = 32.0 * 32.0;

    /**
     * Starts null. Being volatile, a value written on one thread is seen by reads on other threads
     * without locking.
     */
    public static volatile String migration1718Note = null;

    public static final List<String> migration1718KeptOff;

    public static final class FileValues {
        /**
         * The private constructor keeps this holder of static fields from being instantiated.
         */
        private FileValues() {
        }

        /**
         * These defaults match the same-named fields of the outer class, and only a subset of them
         * is mirrored here.
         */
        public static boolean distanceTickReduction = true;

        public static int fullRateDistance = 32;

        public static int reducedRateDistance = 64;

        public static int midDivisor = 2;

        public static int farDivisor = 4;

        public static int beRenderDistance = 64;

        public static int otherBeRenderDistance = 64;

        public static boolean behindCameraCulling = true;

        public static boolean soundDistanceCulling = true;

        public static int soundProtectDistance = 8;

        public static boolean sableTickReduction = true;

        public static int sableFullRateDistance = 32;

        public static int sableRenderDistance = 48;

        public static boolean sableSoundProjection = true;

        public static boolean ragdollFastMobRender = true;

        public static boolean ragdollSkinCache = true;

        public static boolean ragdollLightPlayerLimbs = true;

        public static int itemStackCopies = 0;

        public static int breakParticleDistance = 48;

        public static int breakParticleThinning = 1;

        public static int breakOverlayDistance = 32;
    }

    // 1.7.18: exact optimizations (default on) vs quality presets (they may change the picture)

    // Distance-based client tick reduction for far-away Create block entities

    // Render culling - don't RENDER far-away Create block entities
    // Same culling for EVERY other block entity renderer (vanilla chests,
    // signs, banners, mod machines...): at 64 (vanilla) nothing is culled, lower
    // values drop whole renderer-drawn block entities beyond the radius
    // Also cull client-started positional sounds (e.g. Create: Diesel
    // Generators starts loops every few ticks from tickClient; each start
    // blocks the render thread on a channel-creation future)
    // Cap identical sound starts per client tick (0 = off)
    // Hard cap on total server-sent sound starts per client tick (0 = off);
    // bounds render-thread blocking regardless of how many distinct sounds play
    // Cap on starts of the SAME sound event per second; the per-tick cap
    // alone cannot bound sounds that loop-restart every few ticks
    // Render-thread sound time budget per tick in ms, amortized (0 = off)
    // Positional sounds within this many blocks of the player are never
    // dropped by the spam caps / budget (own gunshots, block placing, melee)
    // Block entity classes never affected by the tick/render systems
    // Apply the distance bands to the true visual distance of Sable shipboard block entities

    // Relief for the Sable Ragdolls mod (ragdoll limbs drawn as block entities)

    // Track curve runtime shared between BezierConnections describing the same curve

    // Sophisticated Storage barrel count string cache

    // HierarchicalModel descendant lookup cache (keyframe animations)

    // Cap on the copies drawn per item stack in Create basins/depots (0 = no cap)

    // Block-break particle distance + thinning

    // Flywheel visual for placed Create mechanical harvesters

    // HUD hotbar item cache, redrawn hotbarCacheHz times per second

    // Rain splash particle thinning (1 = vanilla)

    // Cheaper visibility/light/splash-collision checks for all particles

    // 1.7.9: Create: Lightworks frame budget

    // 1.7.14: Straw Statues frame budget. Every statue rebuilds its model on the CPU
    // every frame, so many statues cost whole milliseconds. The switches marked exact
    // render the same picture and check themselves against the mod's own code, turning
    // themselves off on any difference; each can be switched off with a
    // -Dctc.<name>=false JVM cut (see /ctcclient statues).
    // 1.7.14: statues that do not move are captured once and drawn from static GPU buffers
    // 1.7.18: statue render replay for statues the GPU bake does not draw (Iris installed,
    // with or without a shader pack; Fabulous graphics; Veil dynamic buffers): the captured
    // vertices are copied into the world's buffers instead of rebuilding the model on the
    // CPU. Positions come back within a few millionths of a block.
    // 1.7.18: statueBake also under Iris WITHOUT a shader pack: the baked geometry is drawn
    // before Iris' entity batches (statues first), instead of in Iris' render type order.
    // Approximate: a translucent pixel of another entity in front of a statue may blend differently.
    // 1.7.18: statueReplay in Iris' shadow pass (packs that cast entity shadows):
    // the captured world-space vertices are transformed by the shadow view matrix of the
    // frame on the CPU instead of rebuilding the model and armour. Approximate: positions
    // within a few millionths of a block, normals requantized.

    // 1.7.20: vanilla decorations reuse the statue capture+bake path: idle ones are
    // captured once and drawn from static GPU buffers (like the statues above) or
    // replayed under Iris. Each capture must prove itself twice (two identical
    // captures), and every 3-7 s the normal path runs again and the capture dies
    // if anything changed. All positions come back within a few millionths of a
    // block, as with statueBake.


    static {
        BUILDER.comment(
                "1.7.18: exact optimizations and quality presets are separate.",
                "Exact optimizations give the same pixels and the same behaviour",
                "(caches, batched draws, GPU paths proven identical, self-checked);",
                "they are on in EVERY quality preset, VANILLA included, while",
                "exactOptimizations is on. The presets (VANILLA, ULTRA, NORMAL,",
                "LIGHT, POTATO) only set what changes the picture or the behaviour",
                "you can notice (render / tick distances, culling, particles,",
                "item piles...). VANILLA = vanilla look."
        ).push("general");
        EXACT_OPTIMIZATIONS = BUILDER
                .comment(
                        "Master switch of every exact optimization (the keys marked exact",
                        "in the sections below). false = all of them off at once, whatever",
                        "their own key says; each key keeps its own value as a fine switch.",
                        "Live. JVM cuts (-Dctc.xxx=false) and the self-checks keep priority."
                )
                .define("exactOptimizations", true);
        DISABLE_CLIENT_SIDE = BUILDER
                .comment(
                        "Troubleshooting: true = CTC does NOTHING on this client. Every",
                        "client option, exact or not, is treated as off / vanilla (the",
                        "values in this file are kept and come back when you set it to",
                        "false). The mixins stay loaded but call the original code. Live,",
                        "except the GPU visuals installed at start (Flywheel items,",
                        "harvesters): restart for a fully clean state."
                )
                .define("disableClientSide", false);
        BUILDER.pop();

        BUILDER.comment(
                "Client-side FPS relief for large Create bases",
                "Every Create block entity also ticks on the CLIENT each game tick",
                "(animation lerps, belt item simulation, effects). In a big base the",
                "client 'tick' section of the F3 profiler can starve the renderer.",
                "Distance-based reduction ticks far-away Create block entities less",
                "often: full rate up close (rotation visuals are render-time based",
                "and stay perfectly smooth), reduced rate at distance where the",
                "difference is invisible. Purely visual and local to this client -",
                "server logic and item transport are never affected."
        ).push("clientTicks");

        DISTANCE_TICK_REDUCTION = BUILDER
                .comment("Enable distance-based client tick reduction for Create block entities")
                .define("distanceTickReduction", true);

        FULL_RATE_DISTANCE = BUILDER
                .comment(
                        "Up to this distance (blocks from camera), block entities tick at",
                        "full rate - everything you can see up close stays flawless.",
                        "Keep >= 32 so Create's ambient machine sounds are unaffected."
                )
                .defineInRange("fullRateDistance", 32, 4, 128);

        REDUCED_RATE_DISTANCE = BUILDER
                .comment(
                        "Between fullRateDistance and this, block entities tick every 2nd",
                        "tick; beyond it, every farDivisor-th tick."
                )
                .defineInRange("reducedRateDistance", 64, 16, 256);

        MID_DIVISOR = BUILDER
                .comment(
                        "Tick divisor in the middle band (fullRateDistance to",
                        "reducedRateDistance). 2 = every 2nd tick (historical behavior).",
                        "1 disables reduction in this band; raise to 4 on weak machines -",
                        "this band is the machines you actually look at, so higher values",
                        "are visible up close."
                )
                .defineInRange("midDivisor", 2, 1, 16);

        FAR_DIVISOR = BUILDER
                .comment(
                        "Tick divisor beyond reducedRateDistance (4 = 5 ticks/second).",
                        "1 = vanilla (no reduction in the far band)."
                )
                .defineInRange("farDivisor", 4, 1, 64);

        BE_RENDER_DISTANCE = BUILDER
                .comment(
                        "Maximum distance (blocks) at which Create block entities are",
                        "RENDERED. 64 = vanilla radius (no culling). Lower values skip the",
                        "dynamic renderer of distant machines - a major FPS win in bases",
                        "where block entity rendering dominates the frame. With Flywheel's",
                        "backend enabled the machine bodies stay visible (instanced) and",
                        "only far dynamic details (belt items, dials) disappear; with",
                        "/flywheel backend off, whole machines vanish beyond this radius.",
                        "Default 48 = the NORMAL preset (1.7.18: a new config equals NORMAL)."
                )
                .defineInRange("beRenderDistance", 48, 8, 64);

        OTHER_BE_RENDER_DISTANCE = BUILDER
                .comment(
                        "Same render-distance culling for ALL OTHER block entities",
                        "(vanilla chests, signs, other mods' containers...). 64 = vanilla",
                        "(no culling). WARNING: unlike Create machines (whose bodies stay",
                        "visible through Flywheel), these are entirely renderer-drawn -",
                        "beyond this radius chests, signs and banners visibly disappear.",
                        "24-32 is a reasonable aggressive value."
                )
                .defineInRange("otherBeRenderDistance", 64, 16, 64);

        BEHIND_CAMERA_CULLING = BUILDER
                .comment(
                        "Skip rendering Create block entities whose entire render",
                        "bounding box is behind the camera. Sodium already culls whole",
                        "16x16x16 sections, but standing inside a machine hall the",
                        "neighboring sections stay 'visible' while half their machines are",
                        "behind you. Correct for long machines (belts) because the full",
                        "render box is tested, and automatically disabled during Iris",
                        "shadow passes so shader shadows stay intact."
                )
                .define("behindCameraCulling", true);

        SOUND_DISTANCE_CULLING = BUILDER
                .comment(
                        "Drop positional sound packets that are too far to hear. Vanilla",
                        "creates an audio channel (BLOCKING the render thread on a",
                        "CompletableFuture) for EVERY sound received, even ones far",
                        "beyond audible range - and servers broadcast sounds to 64 blocks",
                        "while most are audible at 16. Lossless at the default distance."
                )
                .define("soundDistanceCulling", true);

        SOUND_LOCAL_CULLING = BUILDER
                .comment(
                        "Also apply the distance and spam filters to CLIENT-started",
                        "positional sounds (SoundManager.play), not just server packets.",
                        "Mods like Create Diesel Generators start engine/pumpjack sounds",
                        "from tickClient every few ticks; each start blocks the render",
                        "thread on its audio channel (~9% of the frame on the reference",
                        "profile). Looping sounds and UI/music are never touched."
                )
                .define("soundLocalCulling", true);

        SOUND_CULL_DISTANCE = BUILDER
                .comment(
                        "Culling radius in blocks per volume unit: a sound is dropped",
                        "beyond soundCullDistance x max(1, volume). Default 48 = 3x the",
                        "standard 16-block audible radius, so even extended-range sounds",
                        "survive. Lower toward 24 for more FPS in loud factories."
                )
                .defineInRange("soundCullDistance", 48, 16, 256);

        SOUND_SPAM_CAP = BUILDER
                .comment(
                        "Maximum starts of the SAME sound event per client tick (0 = off).",
                        "20 identical clanks started in one tick are indistinguishable",
                        "from 6, but each one blocks the render thread for its channel."
                )
                .defineInRange("soundSpamCap", 6, 0, 64);

        SOUND_MAX_PER_TICK = BUILDER
                .comment(
                        "Hard cap on TOTAL server-sent sound starts per client tick",
                        "(0 = off). Each start blocks the render thread for its audio",
                        "channel; in a factory din, sounds beyond ~16/tick are",
                        "indistinguishable. Bounds the worst case whatever the source."
                )
                .defineInRange("soundMaxPerTick", 16, 0, 128);

        SOUND_SPAM_CAP_PER_SECOND = BUILDER
                .comment(
                        "Maximum starts of the SAME sound event per SECOND (0 = off).",
                        "The per-tick cap does not bound the rate of a sound restarted",
                        "every few ticks - a dozen nearby diesel engines each restarting",
                        "their loop stays under 6/tick yet reaches 12+/second, and every",
                        "start blocks the render thread on the audio channel. 10",
                        "overlapping copies of the same sound per second are already",
                        "indistinguishable from more."
                )
                .defineInRange("soundSpamCapPerSecond", 10, 0, 256);

        SOUND_BUDGET_MS = BUILDER
                .comment(
                        "TIME budget (milliseconds per tick, amortized) for starting",
                        "sounds (0 = off). Every sound start blocks the render thread",
                        "while the audio thread creates its channel - with audio-heavy",
                        "mods like Sound Physics Remastered a single start can cost",
                        "4-5 ms. Leaky bucket: time spent above the budget carries over",
                        "as debt into following ticks, so the AVERAGE render-thread cost",
                        "of sound starts never exceeds this value even when one start",
                        "blows past it. UI, music and looping sounds are never dropped.",
                        "Lower toward 1.0 for more FPS in loud factories."
                )
                .defineInRange("soundBudgetMs", 2.0, 0.0, 50.0);

        SOUND_PROTECT_DISTANCE = BUILDER
                .comment(
                        "Positional sounds within this distance of the player are",
                        "NEVER dropped by the spam caps or the time budget (distance",
                        "culling obviously passes them too). What happens next to",
                        "your ears is gameplay - your own gunshots, block placing,",
                        "a mob at melee range - and must not compete with machine",
                        "din for the caps. 0 disables the protection. Note the caps",
                        "and budget also only apply to BLOCKS-category sounds",
                        "(machines); player/mob/weather sounds always pass."
                )
                .defineInRange("soundProtectDistance", 8, 0, 32);

        CULLING_EXCLUSIONS = BUILDER
                .comment(
                        "Block entity classes NEVER affected by the client tick reduction",
                        "or render culling. Match by full class name prefix (a package",
                        "excludes a whole mod) or exact simple class name. Use for",
                        "dynamic visuals that must stay exact at any distance/angle -",
                        "e.g. suspension wheels and caterpillar tracks on vehicles.",
                        "Tracks+ (dev.qwxon.tracks), Offroad vehicle wheels",
                        "(dev.ryanhcode.offroad: rock cutting wheels, wheel mounts,",
                        "borehead bearings), Create Propulsion thrusters and Create:",
                        "Simulated torsion springs (wing animations on Sable",
                        "structures) are always excluded, in addition to this list."
                )
                .defineListAllowEmpty(
                        "cullingExclusions",
                        List.of(),
                        () -> "",
                        o -> o instanceof String
                );

        SABLE_TICK_REDUCTION = BUILDER
                .comment(
                        "Aboard Sable ships (sub-levels), apply the normal distance",
                        "tick bands to block entities using their TRUE visual distance",
                        "(projected out of the plot chunks via Sable's API). false =",
                        "shipboard block entities always tick at full rate. Before",
                        "1.4.9 the raw plot distance was used, which throttled every",
                        "shipboard block entity permanently. No effect without Sable."
                )
                .define("sableTickReduction", true);

        SABLE_FULL_RATE_DISTANCE = BUILDER
                .comment(
                        "Aboard Sable ships, block entities within this TRUE visual",
                        "distance always tick at full rate, whatever the global bands",
                        "say - so the ship you are standing on stays perfectly smooth",
                        "even on aggressive presets (Potato's global full-rate band is",
                        "4 blocks). Beyond it, the normal mid/far bands apply on the",
                        "true distance. No effect without Sable."
                )
                .defineInRange("sableFullRateDistance", 32, 4, 128);

        SABLE_RENDER_DISTANCE = BUILDER
                .comment(
                        "Render-culling radius (blocks of TRUE visual distance) for",
                        "Create block entities aboard Sable ships. 64 = vanilla (no",
                        "culling). Distant ships stop paying their dynamic renderers",
                        "(multiblock thrusters, wheels, belt items...) while nearby",
                        "ships stay fully detailed. No effect without Sable."
                )
                .defineInRange("sableRenderDistance", 48, 8, 64);

        SABLE_SOUND_PROJECTION = BUILDER
                .comment(
                        "Project sound positions out of Sable sub-levels before the",
                        "distance culling tests (Sable's own attenuation primitive).",
                        "Keeps shipboard machine sounds audible next to a ship and",
                        "correctly culls them when the ship is genuinely far away.",
                        "No effect without Sable."
                )
                .define("sableSoundProjection", true);

        BUILDER.pop();

        BUILDER.comment(
                "Sable Ragdolls (sable_player_ragdoll) client-side relief.",
                "The mod renders every ragdoll limb as a block entity inside its",
                "own Sable sub-level; its renderers do uncached reflection every",
                "frame and can even build a full entity per frame per limb.",
                "These options are inert without sable_player_ragdoll."
        ).push("ragdoll");

        RAGDOLL_FAST_MOB_RENDER = BUILDER
                .comment(
                        "Render mob ragdoll parts from the geometry the mod already",
                        "stores in each part (its own fallback renderer) instead of",
                        "replaying the full entity renderer every frame with reflection",
                        "on every model field and render layer - and, when the source",
                        "mob is out of client range, creating a whole new entity from",
                        "NBT EVERY FRAME for EVERY limb. Mob limbs keep their skin and",
                        "shape; only extra layers (armor, saddles, held items) on the",
                        "ragdoll are dropped. Player ragdolls are not affected."
                )
                .define("fastMobRender", true);

        RAGDOLL_SKIN_CACHE = BUILDER
                .comment(
                        "Cache the resolved player skin of each player ragdoll limb for",
                        "2 seconds instead of rebuilding a GameProfile (3x per frame per",
                        "limb) and querying the skin manager on every frame. The skin",
                        "still updates once its async download completes."
                )
                .define("skinCache", true);

        RAGDOLL_LIGHT_PLAYER_LIMBS = BUILDER
                .comment(
                        "Player ragdoll limbs render the skin and vanilla armor only.",
                        "The mod replays EVERY render layer of the player renderer on",
                        "each of the 6 limbs every frame (held gun/item, Curios and",
                        "Accessories renderers, backtank, cape, elytra, mod hats...),",
                        "which on the reference client profile was ~3/4 of the limb",
                        "cost, most of it from item renderers decoding NBT per frame.",
                        "OFF = vanilla behaviour of the mod (all layers on the ragdoll)."
                )
                .define("lightPlayerLimbs", true);

        BUILDER.pop();

        BUILDER.comment("Create track curves.").push("tracks");

        BEZIER_RUNTIME_CACHE = BUILDER
                .comment(
                        "Share Create's track curve runtime (handle length, curve length,",
                        "segment table, bounds) between BezierConnection instances that",
                        "describe the same curve. SimulatedCoasters re-creates every",
                        "connection of its coaster graph on each sync (any track edit,",
                        "any Sable sub-level removal - 6 per ragdoll exit) and rebuilds",
                        "all of them on the render thread: 9.6% of the frame on the",
                        "2026-08-30 client profile. Keyed on endpoints, axes, material",
                        "and coaster handle lengths, so an unchanged edge reuses its",
                        "runtime."
                )
                .define("bezierRuntimeCache", true);

        BUILDER.pop();

        BUILDER.comment("Other client-side render relief.").push("render");

        BARREL_COUNT_CACHE = BUILDER
                .comment(
                        "Sophisticated Storage limited barrels: memoize the abbreviated",
                        "count string (String.format + a fresh NumberFormat per label per",
                        "frame) and share the label component so its bidi layout is not",
                        "recomputed every frame. ~1.5% of the render thread on the",
                        "2026-08-30 client profile. Inert without Sophisticated Storage."
                )
                .define("barrelCountCache", true);

        MODEL_PART_LOOKUP_CACHE = BUILDER
                .comment(
                        "Memoize HierarchicalModel.getAnyDescendantWithName per model.",
                        "Keyframe animations (vanilla warden/camel/sniffer..., Create",
                        "Ornithopter Glider curio) resolve every animated part BY NAME on",
                        "every frame by streaming the whole part tree - 1.6% of the",
                        "render thread for the glider alone on the 2026-08-30 profile.",
                        "A baked model's part tree never changes."
                )
                .define("modelPartLookupCache", true);

        ITEM_STACK_COPIES = BUILDER
                .comment(
                        "Maximum copies drawn per item stack in Create basins and depots",
                        "(0 = vanilla, no cap). Create piles copies of the same item to",
                        "show the stack size: a basin draws 1 + count/8 copies per slot",
                        "(9 for a full stack, up to 81 item models per basin), a depot up",
                        "to 4, each one re-tessellated on the CPU every frame - 9.3% of",
                        "the render thread for basins alone on the 2026-10-25 client",
                        "profile. 1 = a single item per stack; 2 still reads as a pile."
                )
                .defineInRange("itemStackCopies", 0, 0, 9);

        BREAK_PARTICLE_DISTANCE = BUILDER
                .comment(
                        "Block-break particle bursts (64 particles per broken block,",
                        "each one simulating collisions for a second or two) are",
                        "skipped beyond this distance from the camera. Drills and saws",
                        "breaking blocks all day made particle ticking 10-11% of the",
                        "render thread on the 2026-10-25 client profiles. 64 = vanilla",
                        "(the server sends break events up to 64 blocks)."
                )
                .defineInRange("breakParticleDistance", 48, 8, 64);

        BREAK_PARTICLE_THINNING = BUILDER
                .comment(
                        "Keep 1 block-break particle in N (1 = vanilla, 4 = 16 particles",
                        "per broken block instead of 64). Applies to every block break,",
                        "yours included - the burst still reads, it is just sparser."
                )
                .defineInRange("breakParticleThinning", 1, 1, 8);

        BREAK_OVERLAY_DISTANCE = BUILDER
                .comment(
                        "Block crack overlays (the breaking texture drawn while a drill,",
                        "saw or player mines a block) are skipped beyond this distance.",
                        "Each one re-tessellates the whole block with ambient occlusion",
                        "every frame: 2-4% of the render thread next to drill arrays on",
                        "the 2026-10-25 profiles. 32 = vanilla."
                )
                .defineInRange("breakOverlayDistance", 32, 8, 32);

        HARVESTER_FLYWHEEL_VISUAL = BUILDER
                .comment(
                        "Draw placed Create mechanical harvesters with Flywheel (GPU",
                        "instancing) instead of their CPU block entity renderer. Create",
                        "has no Flywheel visual for a harvester standing in the world",
                        "(only for one moving on a contraption), so every harvester",
                        "re-transforms its blade on the CPU every frame even when idle:",
                        "12.3% of the render thread next to a harvester farm on the",
                        "2026-10-25 profile. Inert when Flywheel's backend is off.",
                        "Requires a game restart."
                )
                .define("harvesterFlywheelVisual", true);

        HOTBAR_CACHE = BUILDER
                .comment(
                        "Draw the hotbar ITEMS into a cached texture shown as one quad,",
                        "redrawn hotbarCacheHz times per second or as soon as a stack,",
                        "a cooldown or the GUI scale changes. Each hotbar item is",
                        "otherwise a full item render plus its own flush every frame -",
                        "an animated 3D gun (GeckoLib) alone was 2.6%: the hotbar was 7%",
                        "of the render thread on the 2026-10-27 profile. The hotbar",
                        "background and the selection frame stay live."
                )
                .define("hotbarCache", true);

        HOTBAR_CACHE_HZ = BUILDER
                .comment(
                        "Refresh rate of the cached hotbar items (animated items, enchantment glint)."
                )
                .defineInRange("hotbarCacheHz", 20, 5, 60);

        RAIN_SPLASH_THINNING = BUILDER
                .comment(
                        "Keep 1 rain splash particle in N (1 = vanilla). Splashes were",
                        "2.1% of the render thread while raining (tick, mostly block",
                        "collisions) plus their rendering on the 2026-10-27 profile."
                )
                .defineInRange("rainSplashThinning", 1, 1, 8);

        PARTICLE_FAST_PATHS = BUILDER
                .comment(
                        "Cheaper per-particle work, visually identical: an",
                        "allocation-free visibility test instead of building a bounding",
                        "box for every particle every frame (1.1%), the light level",
                        "computed once per tick instead of once per frame (1.2%), and",
                        "rain splashes that skip block collisions (they live a few",
                        "ticks and are removed when inside a block).",
                        "1.7.18: kept out of the exact optimizations by caution (the light",
                        "is sampled once per tick, splashes skip collisions: a particle may",
                        "differ slightly). On by default; follows the quality preset (off",
                        "in VANILLA)."
                )
                .define("particleFastPaths", true);

        THIRD_PARTY_TICK_FIXES = BUILDER
                .comment(
                        "Small fixes for other mods' client listeners that run every",
                        "tick or frame for nothing: FancyMenu's MCEF check (a failing",
                        "Class.forName every tick), Simulated Coasters clearing its",
                        "preview outlines every tick, Ponder's placement helpers, and",
                        "Scorched Guns compiling a regex per model bone per frame. Each",
                        "one is inert when its mod is absent.",
                        "1.7.18: kept out of the exact optimizations by caution (some",
                        "answers are re-checked a few ticks later, e.g. Ranks flags kept",
                        "50 ms, Ponder helpers every 20 ticks: may differ slightly for that",
                        "time). On by default; follows the quality preset (off in VANILLA)."
                )
                .define("thirdPartyTickFixes", true);

        PLAYER_LAYER_DISTANCE = BUILDER
                .comment(
                        "Beyond this distance, OTHER players are drawn without their",
                        "extra render layers (Curios/backpacks, capes, mod layers);",
                        "skin, armor and held items stay. 0 = off. Player layers were",
                        "~1.3% of the render thread on the 2026-10-27 profile."
                )
                .defineInRange("playerLayerDistance", 0, 0, 64);

        FLAT_CRACK_OVERLAY = BUILDER
                .comment(
                        "Tessellate block crack overlays without ambient occlusion.",
                        "The crack is a decal; the AO face calculation was 1.1% of the",
                        "render thread next to drills on the 2026-10-27 profile."
                )
                .define("flatCrackOverlay", true);

        CLIENT_TICKER_PARKING = BUILDER
                .comment(
                        "Take far Create block entities (beyond reducedRateDistance,",
                        "already ticked once every farDivisor ticks by the distance",
                        "bands) out of the list the game walks every tick, and visit",
                        "them in farDivisor slices instead. They tick exactly as",
                        "often as before; the game just stops walking past thousands",
                        "of them for nothing: the walk was 5.8-10.5% of the render",
                        "thread on the 2026-10-27 client profiles while the block",
                        "entities' own work was ~1.3%. Needs distanceTickReduction",
                        "and farDivisor > 1."
                )
                .define("clientTickerParking", true);

        FTB_MINIMAP_BATCHING = BUILDER
                .comment(
                        "FTB Chunks minimap: draw the entity icons (mobs, other",
                        "players) at ftbMinimapIconHz instead of every frame, each icon",
                        "being its own draw call and buffer upload. They were 4.1% of",
                        "the render thread on the 2026-10-27 profile, the whole minimap",
                        "8.1%. Your own position marker stays per frame. Inert without",
                        "FTB Chunks."
                )
                .define("ftbMinimapBatching", true);

        FTB_MINIMAP_ICON_HZ = BUILDER
                .comment(
                        "Refresh rate of the FTB Chunks minimap entity icons (60 = every frame at 60 FPS)."
                )
                .defineInRange("ftbMinimapIconHz", 10, 1, 60);

        FTB_MAP_ICON_BACKGROUND = BUILDER
                .comment(
                        "FTB Chunks 2101.1.24+ draws a translucent black square behind",
                        "every entity head and player face (minimap and large map).",
                        "false = CTC skips that square (icons look as in FTB Chunks",
                        "2101.1.21); true = FTB's look. Visual only, live, not changed",
                        "by the quality presets. Inert without FTB Chunks."
                )
                .define("ftbMapIconBackground", false);

        PARTICLE_COLLISION_DISTANCE = BUILDER
                .comment(
                        "Particles farther than this from the camera move without",
                        "block collisions (0 = always collide, vanilla). Each particle",
                        "with physics collides its box against nearby blocks every",
                        "tick: 5.2% of the render thread on the 2026-10-27 profile",
                        "(smoke, ash, modded particles). A far particle may pass",
                        "through a block it would have stopped on - not visible from",
                        "there. Potato 12, Light 16, Normal 32."
                )
                .defineInRange("particleCollisionDistance", 32, 0, 128);

        FLYWHEEL_ITEMS = BUILDER
                .comment(
                        "Draw Create items with Flywheel (GPU instancing, positions on",
                        "Flywheel's worker threads) instead of a full CPU item render",
                        "per item per frame: depot, basin and belt items, filter slot",
                        "items, and the Create Enchantment Industry printer heads. Each item model is",
                        "captured once from the vanilla item renderer and cached. Items",
                        "Flywheel cannot draw identically (enchantment glint, custom",
                        "renderers such as GeckoLib guns, model overrides) keep the CPU",
                        "path for their block entity. Inert when Flywheel's backend is",
                        "off. Master switch; the options below refine it. The depot,",
                        "basin, belt and printer visuals are installed at startup",
                        "(restart to install them; once installed they switch live);",
                        "filter slots switch live."
                )
                .define("flywheelItems", true);
        FLYWHEEL_ITEMS_DEPOT = BUILDER
                .comment("Depot items on the GPU (restart).")
                .define("flywheelItemsDepot", true);
        FLYWHEEL_ITEMS_FILTERS = BUILDER
                .comment(
                        "Filter slot items (funnels, chutes, deployers...) on the GPU; up to 3.2% of the render thread."
                )
                .define("flywheelItemsFilters", true);
        FLYWHEEL_ITEMS_BASIN = BUILDER
                .comment(
                        "Basin inventory items on the GPU (restart); fluids and output items stay on the CPU."
                )
                .define("flywheelItemsBasin", true);
        FLYWHEEL_ITEMS_BELT = BUILDER
                .comment("Belt items (and their shadows) on the GPU (restart).")
                .define("flywheelItemsBelt", true);
        FLYWHEEL_PRINTER_HEADS = BUILDER
                .comment(
                        "Create Enchantment Industry printer heads on the GPU (restart); up to 1.4% of the render thread."
                )
                .define("flywheelPrinterHeads", true);
        FLYWHEEL_PARTIALS = BUILDER
                .comment(
                        "Create partial models that the CPU renderers re-transform every",
                        "frame although they only change on events, drawn by Flywheel",
                        "and updated on change from the tick plan: mechanical crafter",
                        "(lid, belt, frame, arrow and the grid items at rest), saw",
                        "blade, spout nozzle bits, factory gauge bulb, Create Diesel",
                        "Generators bulk fermenter. Animated states (crafting, squeezing",
                        "spout, fading bulb, turning fermenter dial) stay on the CPU.",
                        "Needs flywheelItems",
                        "(restart to install; once installed it switches live)."
                )
                .define("flywheelPartials", true);
        FLYWHEEL_FACTORY_PATHS = BUILDER
                .comment(
                        "Factory gauge connection arrows and lines (including display",
                        "link dots, redstone link lines and the request glow) drawn by",
                        "Flywheel instead of re-transformed on the CPU every frame",
                        "(FactoryPanelRenderer.renderPath: 22% of the render thread next",
                        "to a gauge wall). Re-posed only when a gauge's state or",
                        "connections change, per frame only while its glow fades.",
                        "Inert when Flywheel's backend is off. Needs flywheelItems",
                        "(restart to install; once installed it switches live)."
                )
                .define("flywheelFactoryPaths", true);
        FLYWHEEL_GPU_DEBUG = BUILDER
                .comment(
                        "Diagnostics, off by default, switches live. Once a second one",
                        "factory gauge drawn by Flywheel is checked against what Create's",
                        "CPU renderer would draw (path partials, colours, offsets, UV",
                        "shift, bulbs); mismatches are logged. Once a minute the filter",
                        "slot items are summarised (GPU vs CPU, and why each CPU item",
                        "is not on the GPU)."
                )
                .define("flywheelGpuDebug", false);
        FLYWHEEL_ITEM_GLINT = BUILDER
                .comment(
                        "Enchanted items (enchanted books, gear...) in filter slots, on",
                        "depots, belts... drawn by Flywheel with a GPU enchantment glint",
                        "instead of keeping them on the CPU. NOT covered by the",
                        "\"identical to the CPU\" rule of the other Flywheel options: the",
                        "glint texture, blending, size, 10 degree tilt, scroll direction",
                        "and speed, strength option and fog fade are vanilla's, but the",
                        "scroll follows Flywheel's clock, so its phase differs from what",
                        "the CPU would show at the same moment. Switches live."
                )
                .define("flywheelItemGlint", true);
        FLYWHEEL_ITEMS_MISC = BUILDER
                .comment(
                        "Items held or processed by mechanical arms, packagers,",
                        "item drains, deployers and saws (+ Create Cobblestone",
                        "generators and Tracks+ wheel mounts) drawn by Flywheel,",
                        "re-posed only when they move. Needs flywheelItems (restart",
                        "to install; once installed it switches live)."
                )
                .define("flywheelItemsMisc", true);
        FLYWHEEL_MESH_KEEP_ALIVE = BUILDER
                .comment(
                        "Keeps every ready CTC item model (and the CTC partial / shadow",
                        "models) resident in Flywheel's mesh pool with one invisible",
                        "instance each. Without it, the last belt item / depot item of",
                        "a kind leaving makes Flywheel free the mesh and re-upload EVERY",
                        "pooled mesh (MeshPool.uploadAll, 3.5% of the render thread on",
                        "the 1.4.38 profile), and again when the item comes back.",
                        "Evicted cache entries are still freed. Switches live."
                )
                .define("flywheelMeshKeepAlive", true);
        CONTRAPTION_RENDER_FIXES = BUILDER
                .comment(
                        "Moving contraptions: memoized actor behaviour lookups (actors",
                        "with nothing to draw are skipped), saw blades drawn by",
                        "Flywheel instead of a CPU buffer per frame (0.16-1.2% of the",
                        "render thread on saw-heavy profiles), elevator controls",
                        "displays and contraption block entities culled by distance",
                        "like placed block entities (beRenderDistance and co, only",
                        "while below 64)."
                )
                .define("contraptionRenderFixes", true);
        DYNAMIC_VISUAL_THROTTLE = BUILDER
                .comment(
                        "Flywheel runs the per-frame update of every animated block",
                        "entity visual (funnels, tunnels, arms, steam engines, pipes,",
                        "frogports...) every frame at any distance. Beyond",
                        "dynamicVisualFullRateDistance they update every",
                        "dynamicVisualFarDivisor-th frame instead (staggered, so each",
                        "frame carries an even share); a skipped visual keeps its last",
                        "pose. Ships, Ponder and contraptions are never throttled, nor",
                        "are CTC's own item visuals (moving belt items and",
                        "camera-facing items stay smooth); Create visuals wrapped by",
                        "CTC (filter slots, GPU items/partials) are throttled like",
                        "unwrapped ones."
                )
                .define("dynamicVisualThrottle", true);
        DYNAMIC_VISUAL_FULL_RATE_DISTANCE = BUILDER
                .comment(
                        "Animated Flywheel visuals within this distance always update every frame. Potato 12, Light 16, Normal 24."
                )
                .defineInRange("dynamicVisualFullRateDistance", 24, 0, 256);
        DYNAMIC_VISUAL_FAR_DIVISOR = BUILDER
                .comment(
                        "Beyond it, update every N-th frame (1 = every frame). Potato 4, Light 3, Normal 2."
                )
                .defineInRange("dynamicVisualFarDivisor", 2, 1, 16);
        SIGN_TEXT_DISTANCE = BUILDER
                .comment(
                        "Sign text (4 lines x 2 faces of font layout per sign per",
                        "frame, ~70% of the sign renderer: 1.37% of the render thread",
                        "on a 2026-10 profile) is skipped beyond this distance; the",
                        "board stays. Glowing text is kept within 16 blocks, nothing is",
                        "skipped while looking through a spyglass. 0 = vanilla.",
                        "Potato 12, Light 16."
                )
                .defineInRange("signTextDistance", 0, 0, 64);
        CREATE_DETAIL_DISTANCE = BUILDER
                .comment(
                        "Small details drawn on the CPU that are illegible from afar",
                        "are skipped beyond this distance: mechanical crafter grid",
                        "items, smart chute items, factory gauge bulbs, mechanical arm",
                        "held items, chain conveyor packages, Create Cobblestone side",
                        "items, Sophisticated Storage barrel counts. The block itself",
                        "keeps rendering. 0 = vanilla. Potato 12, Light 16."
                )
                .defineInRange("createDetailDistance", 0, 0, 64);
        PARTICLE_COLLISION_HALF_RATE_DISTANCE = BUILDER
                .comment(
                        "Particles farther than this look the block shapes around",
                        "them up every second move only (a slightly larger area is",
                        "gathered and reused for the next tick's move): still a real",
                        "collision, against blocks one tick old. Particle collisions",
                        "were 3.3-5.2% of the render thread on the 2026-10 profiles.",
                        "0 = off. Potato 6, Light 8, Normal 16 (default: 1.7.18, a new",
                        "config equals the NORMAL preset)."
                )
                .defineInRange("particleCollisionHalfRateDistance", 16, 0, 128);
        SHADER_SAMPLER_FAST_PATH = BUILDER
                .comment(
                        "Before every immediate-mode draw the game re-puts its 12",
                        "shader samplers under freshly built names (0.7-1.5% of the",
                        "render thread). Interned names, unchanged samplers skipped;",
                        "same values, same order."
                )
                .define("shaderSamplerFastPath", true);
        ANIMATE_TICK_BIOME_SKIP = BUILDER
                .comment(
                        "Ambient block particles: skip the biome lookup of the",
                        "animate tick where no biome of the chunk section has an",
                        "ambient particle (cached per section). Identical result."
                )
                .define("animateTickBiomeSkip", true);
        GUI_TEXT_BATCHING = BUILDER
                .comment(
                        "One flush instead of one per line: FTB Chunks minimap info",
                        "lines (0.6-0.8%), Ranks chat line backgrounds and input box",
                        "(0.4-0.9% with the chat closed, 2.2-6.1% open). Inert without",
                        "those mods."
                )
                .define("guiTextBatching", true);
        SODIUM_SECTION_CACHE_CLEANUP = BUILDER
                .comment(
                        "Sodium's per-frame cleanup of cloned chunk sections walks only",
                        "the expired head of its LRU instead of the whole cache (up to",
                        "0.39% while chunks rebuild). Same entries evicted."
                )
                .define("sodiumSectionCacheCleanup", true);
        BE_GLOBAL_SECTION_CULL = BUILDER
                .comment(
                        "Block entities that render off-screen (belt controllers, chain",
                        "conveyors, arms, mixers, presses, tanks, tracks, stations...)",
                        "are walked by Sodium for every loaded section, without frustum",
                        "test. Whole sections beyond both render-culling radii are",
                        "skipped, like the visible list already is. Same result."
                )
                .define("beGlobalSectionCull", true);
        BE_SECTION_VERDICTS = BUILDER
                .comment(
                        "Block entity render culling decided per section where possible:",
                        "Sable sub-level lookup once per section, no distance math for",
                        "sections entirely inside the radius, exclusion lookup only for",
                        "culled block entities. Same result."
                )
                .define("beSectionVerdicts", true);
        BE_SLOT_CACHE = BUILDER
                .comment(
                        "Block entity render culling reads each block entity's position",
                        "and type from a compact per-section copy instead of the block",
                        "entity itself, so the ones culled by distance cost no memory",
                        "access to their (scattered) objects. Needs beSectionVerdicts.",
                        "Same result."
                )
                .define("beSlotCache", true);
        BE_SECTION_FILTER = BUILDER
                .comment(
                        "A section whose nearest point is beyond the Create (or the other)",
                        "block entity render radius gives Sodium a copy of its block entity",
                        "list without the block entities that radius culls, so Sodium does",
                        "not walk them one by one. Needs beSectionVerdicts and beSlotCache.",
                        "Same result; self-checked (each section once every 64 ticks; a",
                        "mismatch turns it off for the session, /ctcclient becull). JVM cut:",
                        "-Dctc.beSectionFilter=false. Exact: driven by [general] exactOptimizations."
                )
                .define("beSectionFilter", true);
        BE_HINT_RESYNC = BUILDER
                .comment(
                        "The per-section culling verdict stays in use when another mod",
                        "skips some block entities of Sodium's walk before CTC sees them,",
                        "or hands another camera object at the same position. Same result;",
                        "self-checked with beSectionFilter. JVM cut: -Dctc.beHintResync=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("beHintResync", true);
        FLW_FLAP_UPDATE_SKIP = BUILDER
                .comment(
                        "Create funnel and belt tunnel flaps (Flywheel): their 4",
                        "instances are no longer rewritten and re-uploaded every frame",
                        "while the flap value has not changed. Same pixels."
                )
                .define("flwFlapUpdateSkip", true);
        FANCYMENU_THREADLOCAL_FAST_PATH = BUILDER
                .comment(
                        "FancyMenu updates its render scale/translation/rotation state",
                        "(ThreadLocals) after every pose stack push/pop/translate of the",
                        "whole game; on the render thread that state is kept in a plain",
                        "field instead (up to 24% of the render thread on one profile).",
                        "Same values. Inert without FancyMenu."
                )
                .define("fancyMenuThreadLocalFastPath", true);
        STATUS_BAR_BATCHING = BUILDER
                .comment(
                        "Hearts, food, armor, air, mount health, experience bar and",
                        "effect icons: consecutive icons of the same texture and GL",
                        "state are drawn with one draw call instead of one each (30-60",
                        "per frame; renderHearts + renderFood were 2.8% of the render",
                        "thread). Any other draw or state change in between flushes",
                        "them first, so the order and the pixels are vanilla's."
                )
                .define("statusBarBatching", true);
        IRIS_BATCH_SAME_TYPE_FAST_PATH = BUILDER
                .comment(
                        "Iris (even with no shader pack) collects entities and block",
                        "entities in its own buffer source. When a renderer asks again",
                        "for the same render type (every text glyph, most model parts),",
                        "the same buffer is handed back without Iris' ordering-graph and",
                        "map lookups (0.9% + 0.5-0.7% of the render thread). Identical",
                        "result; entity groups and wrapped types keep Iris' path. Off by",
                        "itself on an Iris build other than the checked one."
                )
                .define("irisBatchSameTypeFastPath", true);
        IRIS_BATCH_FAST_QUAD_SORT = BUILDER
                .comment(
                        "Translucent batched geometry is sorted back to front without one",
                        "object per quad: same Sodium sort, same index buffer bytes",
                        "(checked against Sodium's own sort at first use). Was most of",
                        "Iris' readyUp (1.4% of the render thread)."
                )
                .define("irisBatchFastQuadSort", true);
        IRIS_BATCH_STATE_TRANSITIONS = BUILDER
                .comment(
                        "When Iris draws its batched render types one after the other,",
                        "render states two consecutive types share (blend, depth test,",
                        "cull, write mask, shader...) are no longer switched off and on",
                        "again in between. Same GL state at every draw. Inactive while a",
                        "shader pack is in use."
                )
                .define("irisBatchStateTransitions", true);
        FLW_INSTANCER_DIRTY_FLAGS = BUILDER
                .comment(
                        "Flywheel checks every instancer's changed-page sets each frame",
                        "(scan of their bit words: 1.4-1.6% of the render thread on a",
                        "gauge wall). An instancer now answers 'nothing changed' from",
                        "one flag set by any change and reset when Flywheel clears the",
                        "set. Same uploads, same pixels. Switches live."
                )
                .define("flwInstancerDirtyFlags", true);
        FLW_STAGING_FENCE_INTERVAL = BUILDER
                .comment(
                        "Flywheel creates a GPU fence (glFenceSync, 0.8% of the render",
                        "thread) after every upload flush to know when its staging",
                        "memory can be reused. With N > 1 one fence covers N flushes:",
                        "staging memory is reclaimed a little later, uploads and pixels",
                        "are unchanged (a flush over 1 MB always fences at once).",
                        "1 = Flywheel's own behaviour. Switches live."
                )
                .defineInRange("flwStagingFenceInterval", 2, 1, 4);
        FLW_MESH_POOL_INCREMENTAL = BUILDER
                .comment(
                        "When a Flywheel mesh is added or freed, Flywheel rebuilds its",
                        "whole vertex buffer by re-generating every vertex of every mesh.",
                        "The meshes that were already uploaded are now copied from the",
                        "previous upload (kept in memory, a few MB) and only new meshes",
                        "are generated. Same buffer contents. Switches live."
                )
                .define("flwMeshPoolIncremental", true);
        ASYNC_SOUND_START = BUILDER
                .comment(
                        "Starting a sound no longer blocks the game thread until the",
                        "sound thread has opened an audio channel (vanilla waits for it",
                        "on every sound start: 1.2% of the render thread with nearby",
                        "Create boilers, several ms per start with Sound Physics",
                        "Remastered). The channel is opened by the sound thread before",
                        "any other command for that sound, so sounds play the same.",
                        "Only difference: a sound that gets no channel (all channels in",
                        "use) is forgotten a frame later instead of at once. Switches live.",
                        "1.7.18: kept out of the exact optimizations by caution (that one",
                        "difference). On by default; follows the quality preset (off in",
                        "VANILLA)."
                )
                .define("asyncSoundStart", true);
        ASYNC_SOUND_MAX_PENDING = BUILDER
                .comment(
                        "asyncSoundStart back-pressure: while this many channel requests",
                        "are still waiting on the sound thread, new sounds start the",
                        "vanilla (blocking) way. 0 = no limit."
                )
                .defineInRange("asyncSoundMaxPending", 64, 0, 1024);
        PARKED_TICKER_CACHE = BUILDER
                .comment(
                        "Parked far Create block entities (clientTickerParking) keep",
                        "their block entity, position and the fixed part of the parking",
                        "test in their slot: each visit is a removed flag and a distance",
                        "test instead of the full ticker / exclusion / Sable lookups.",
                        "Same ticks. Switches live."
                )
                .define("parkedTickerCache", true);
        AMBIENT_SOUNDS_CACHES = BUILDER
                .comment(
                        "AmbientSounds: biome condition checks (a regex over every tag",
                        "of every nearby biome, each region tick) are remembered per",
                        "biome until the level or the tags change, and its dimension",
                        "name regexes are compiled once. Same results. Inert without",
                        "AmbientSounds. Switches live."
                )
                .define("ambientSoundsCaches", true);
        ANIMATE_TICK_BIOME_CACHE = BUILDER
                .comment(
                        "animateTickBiomeSkip: its per chunk section answer is kept for",
                        "the rest of the game tick instead of being looked up again for",
                        "each of the ~1,300 ambient positions. Same result. Switches live."
                )
                .define("animateTickBiomeCache", true);
        FLW_MERGE_TAIL_CLEAR = BUILDER
                .comment(
                        "Flywheel tidies the page bitset of every instancer every frame",
                        "with a slow (non-inlined) bit clear: 1.6% of Flywheel's worker",
                        "threads and 0.6% of the render thread, which waits for that",
                        "work. Only the bits actually set are cleared now (normally",
                        "none). Same result, same pixels. Switches live."
                )
                .define("flwMergeTailClear", true);
        FLW_DIRTY_SET_TEST_FIRST = BUILDER
                .comment(
                        "Flywheel marks the page of every changed instance with an",
                        "atomic write, the same bit many times per frame from several",
                        "threads. An already-set bit is now only read. Same uploads,",
                        "same pixels. Switches live."
                )
                .define("flwDirtySetTestFirst", true);
        SKY_COLOR_FRAME_MEMO = BUILDER
                .comment(
                        "The sky colour (216 biome lookups) is computed three times per",
                        "frame with the same arguments (fog, sky, Flywheel). Within one",
                        "frame the first result is reused. Same value. Switches live."
                )
                .define("skyColorFrameMemo", true);
        IRIS_BATCH_RING_UPLOAD = BUILDER
                .comment(
                        "EXPERIMENTAL. When Iris draws its batched entity / block entity",
                        "buffers (no shader pack), the vertex data is copied into one",
                        "persistent mapped GPU buffer and drawn from there, instead of",
                        "re-creating a GL buffer for every draw (glBufferData, ~2% of",
                        "the render thread). Same data and draws; a different driver",
                        "path, so off by default: compare FPS before keeping it on.",
                        "This key is the version WITHOUT a shader pack only; under a shader",
                        "pack see irisBatchRingUploadShaders (independent, exact, on).",
                        "Switches live."
                )
                .define("irisBatchRingUpload", false);
        DRAW_MERGE = BUILDER
                .comment(
                        "Groups the entity and block entity draws of the world buffer:",
                        "vanilla draws the pending batch at every render type change",
                        "(A B A B...: one upload + one draw call each). A batch is now",
                        "moved next to the previous batch of the same type only when",
                        "moving it provably changes no pixel (no screen overlap with the",
                        "batches it passes, or a strictly closer opaque one), and each",
                        "group is drawn once. Coplanar layers keep their order. Any other",
                        "draw or GL / render state change in between draws the groups",
                        "first. Same pixels. Switches live. JVM -Dctc.drawMerge=false",
                        "turns it off for good."
                )
                .define("drawMerge", true);
        DRAW_MERGE_VERIFY_SAMPLES = BUILDER
                .comment(
                        "drawMerge self check: number of automatic pixel comparisons per",
                        "session (30 s, 1 min, 2 min... after the first merged draws).",
                        "Each draws one flush both ways (vanilla order and merged) and",
                        "compares every pixel (colour and depth); any difference turns",
                        "drawMerge off for the session (logged). Each check costs a short",
                        "hitch (two frame read-backs). 0 = no automatic check."
                )
                .defineInRange("drawMergeVerifySamples", 3, 0, 20);
        DRAW_MERGE_STATS = BUILDER
                .comment(
                        "Counts the entity / block entity buffer flushes per render type",
                        "even when drawMerge is off (/ctcclient batch). Diagnostics only."
                )
                .define("drawMergeStats", false);
        DRAW_MERGE_FINE_BOXES = BUILDER
                .comment(
                        "drawMerge: when the screen rectangles of two batches touch, the",
                        "proof is retried with one box per model cube (24 vertices) instead",
                        "of one box per batch. Same proof, finer: more groups. Same pixels."
                )
                .define("drawMergeFineBoxes", true);
        DRAW_MERGE_FORWARD = BUILDER
                .comment(
                        "drawMerge: when a batch cannot move back to its group, the group",
                        "may move forward to it instead (same proof, applied to the group",
                        "and every batch it passes). Same pixels."
                )
                .define("drawMergeForward", true);
        DRAW_MERGE_RING = BUILDER
                .comment(
                        "drawMerge: the grouped draws are uploaded into one persistent GL",
                        "buffer (ring) and drawn with a base vertex, instead of one",
                        "glBufferData per draw. Same bytes, same draws. Needs GL 4.4",
                        "buffer storage (vanilla upload otherwise)."
                )
                .define("drawMergeRing", true);
        DRAW_MERGE_SHADER_KEEP = BUILDER
                .comment(
                        "drawMerge: between two grouped draws using the same shader, the",
                        "shader is not unbound and bound again (glUseProgram 0 / P and",
                        "the texture unbinds). Same GL state at every draw."
                )
                .define("drawMergeShaderKeep", true);
        DRAW_MERGE_TEXTURE_DEFER = BUILDER
                .comment(
                        "drawMerge (1.7.17): a shader texture change between grouped draws",
                        "(GeckoLib animated textures, one per block entity) no longer draws",
                        "the pending groups first: every grouped draw sets its own textures,",
                        "and the texture vanilla would have left is put back after the",
                        "groups are drawn. Same pixels."
                )
                .define("drawMergeTextureDefer", true);
        BE_LIGHT_CACHE = BUILDER
                .comment(
                        "The packed light of every block entity (and of the extra points",
                        "renderers light: barrel fronts, cogwheel chains...) is computed",
                        "once and kept until the light or the block at that position",
                        "changes - the same events that make the terrain re-mesh -",
                        "instead of every frame (1.5% of the render thread). Same pixels.",
                        "Needs Sodium; Sable ship blocks keep the live path."
                )
                .define("beLightCache", true);
        BE_LIGHT_CACHE_REFRESH_FRAMES = BUILDER
                .comment(
                        "Safety net of beLightCache: every cached light is recomputed at",
                        "least every this many frames anyway (spread out). 0 = only on",
                        "light / block events."
                )
                .defineInRange("beLightCacheRefreshFrames", 120, 0, 30000);
        COGWHEEL_CHAIN_FAST_LIGHTER = BUILDER
                .comment(
                        "Bits'n'Bobs cogwheel chains: the lighting of the chain points is",
                        "computed without the Java stream / list / boxing the mod uses",
                        "for each point (most of the chain renderer's cost). Same pixels."
                )
                .define("cogwheelChainFastLighter", true);
        BE_REPLAY_BULK_COPY = BUILDER
                .comment(
                        "BE replay cache (beReplay.enabled): a replayed block entity is",
                        "copied to the frame in one block per render type instead of one",
                        "call per vertex (world pass, needs Sodium). Same bytes. Also",
                        "lowers the replay cost estimate, so slightly cheaper renderers",
                        "become worth replaying."
                )
                .define("beReplayBulkCopy", true);
        GAUGE_SHADING_FAST_CAPTURE = BUILDER
                .comment(
                        "Factory gauges drawn by Flywheel: the shader light direction",
                        "check made for every connection and bulb of every gauge, every",
                        "frame, returns at once when nothing changed since the previous",
                        "one of the same frame. Same result."
                )
                .define("gaugeShadingFastCapture", true);
        CRACK_GEOMETRY_CACHE = BUILDER
                .comment(
                        "Block-breaking crack overlay (drills, saws, other players): the",
                        "crack geometry of a block is recorded once and replayed on the",
                        "following frames instead of re-tessellating the whole block model",
                        "every frame. Re-recorded as soon as the block, its neighbours or",
                        "their light change (the events that re-mesh the terrain). Same",
                        "vertices. Switches live."
                )
                .define("crackGeometryCache", true);
        SABLE_EMPTY_LAYER_SKIP = BUILDER
                .comment(
                        "Sable ships: for a chunk layer (solid, cutout, translucent...)",
                        "that no ship has any geometry in, the ship shader set-up and",
                        "per-ship uniform uploads are skipped (nothing was drawn anyway);",
                        "the render state Sable leaves behind is reproduced. Levitite",
                        "layers keep Sable's full pass. Same pixels. Switches live."
                )
                .define("sableEmptyLayerSkip", true);
        VEIL_UNIFORM_HASH_LOOKUP = BUILDER
                .comment(
                        "Veil shaders (Sable ships, Aeronautics levitite): uniforms are",
                        "looked up by name through a hash map instead of a linear scan of",
                        "every uniform of the program. Same uniforms. Switches live."
                )
                .define("veilUniformHashLookup", true);
        REMESH_SKIP_IDENTICAL_SERVER_LIGHT = BUILDER
                .comment(
                        "Every light packet from the server makes the terrain around each",
                        "listed section (27 sections) rebuild and re-upload, even when the",
                        "light data is exactly what this client already computed (the",
                        "usual case: client and server run the same light engine). Such a",
                        "section is now compared byte for byte first and nothing is",
                        "rebuilt when it is identical. Same light, same pixels. Switches live."
                )
                .define("remeshSkipIdenticalServerLight", true);
        REMESH_SKIP_UNCHANGED_LIGHT_SECTIONS = BUILDER
                .comment(
                        "When a block toggles next to light (Create machines, lamps,",
                        "slabs/stairs...), the light engine removes the light around it",
                        "and spreads it again, usually back to the same values, and every",
                        "section it touched is rebuilt. A section is now only rebuilt when",
                        "the stored light of it or of one of its 26 neighbours (all a",
                        "Sodium section mesh reads) really changed. Same light, same",
                        "pixels. Only with Sodium. Switches live."
                )
                .define("remeshSkipUnchangedLightSections", true);
        REMESH_SERVER_LIGHT_BORDER_ONLY = BUILDER
                .comment(
                        "EXPERIMENTAL. When server light data really changed, only the",
                        "neighbour sections within one block of a changed light value are",
                        "rebuilt (vanilla rebuilds all 26). This is the rule vanilla",
                        "already uses for client-side light changes and matches what",
                        "Sodium samples; off by default because a model reading light",
                        "further away (none known) could keep old light until its next",
                        "rebuild. Switches live."
                )
                .define("remeshServerLightBorderOnly", false);
        FLYWHEEL_CHAIN_CONVEYOR_CHAINS = BUILDER
                .comment(
                        "Chain conveyor chains drawn by Flywheel instead of re-emitted on",
                        "the CPU every frame (ChainConveyorRenderer.renderChains, ~1% of",
                        "the render thread on a base with 20+ conveyors). Same geometry,",
                        "scroll, near/far switch at 48 blocks and lighting (both chain",
                        "ends, sampled like vanilla). On by default since the 2026-11-16",
                        "in-game self-check (0 mismatch). Needs flywheelItems (restart; then",
                        "switches live). Inert with Flywheel off or a shader pack."
                )
                .define("flywheelChainConveyorChains", true);
        FACTORY_PANEL_WHOLE_SKIP = BUILDER
                .comment(
                        "Factory gauges whose filter items, bulbs and connection paths",
                        "are all drawn by Flywheel skip their CPU renderer entirely",
                        "instead of entering it to cancel each part one by one. Same",
                        "pixels (in-game self-check: 0 mismatch). Switches live."
                )
                .define("factoryPanelWholeSkip", true);
        SHADER_UNIFORM_DEDUPE = BUILDER
                .comment(
                        "Before every draw of the vanilla shader path (entities / block",
                        "entities flushed by Iris, particles, sky, GUI...) Minecraft",
                        "re-sends every uniform of the shader to the GPU driver (matrices,",
                        "fog, colour, sampler units), ~1.5% of the render thread. A value",
                        "the GPU program already holds from this same uniform is not sent",
                        "again; anything unknown (other code writing uniforms, shader",
                        "reload) sends everything as before. Same GPU state at every",
                        "draw, same pixels. Inactive while a shader pack is in use.",
                        "Switches live."
                )
                .define("shaderUniformDedupe", true);
        SHADER_SAMPLER_MAP_MIRROR = BUILDER
                .comment(
                        "With shaderSamplerFastPath: the 12 texture slots copied into the",
                        "shader before every draw are only looked up again when their",
                        "texture changed since the previous draw of that shader. Same",
                        "values. Switches live."
                )
                .define("shaderSamplerMapMirror", true);
        SODIUM_SPRITE_MARK_DEDUPE = BUILDER
                .comment(
                        "Sodium marks the animated textures (water, lava...) of every",
                        "visible chunk section as in use, every frame: thousands of calls",
                        "for a few textures. Each texture is marked once per frame. Same",
                        "animations. Needs Sodium. Switches live."
                )
                .define("sodiumSpriteMarkDedupe", true);
        IRIS_BATCH_VEIL_INERT_SHARDS = BUILDER
                .comment(
                        "With irisBatchStateTransitions: render types carrying Veil's",
                        "dynamic-buffer state (a no-op while Iris is installed: Veil",
                        "never enables those buffers then) or NeoForge's text texture",
                        "state are handled too. Before, Veil's state made every",
                        "transition refused. Same GL state at every draw. Switches live."
                )
                .define("irisBatchVeilInertShards", false);
        IRIS_BATCH_SHADER_KEEP = BUILDER
                .comment(
                        "With irisBatchStateTransitions: inside Iris' batched draw loop,",
                        "when the next draw uses the same shader program, the program is",
                        "not unbound and re-bound between the two draws (and unchanged",
                        "textures are not unbound / re-bound). Same GL state at every",
                        "draw. Inactive while a shader pack is in use. Switches live."
                )
                .define("irisBatchShaderKeep", false);
        IRIS_BATCH_RENDER_ORDER_CACHE = BUILDER
                .comment(
                        "Iris recomputes the draw order of the batched render types",
                        "every frame (a graph algorithm, ~0.8% of the render thread).",
                        "When the ordering graph is exactly the previous frame's, the",
                        "previous order is reused (same result by construction). Off by",
                        "itself on an Iris build other than the checked one. Switches live."
                )
                .define("irisBatchRenderOrderCache", false);
        IRIS_FLUSH_SWEEP_SKIP = BUILDER
                .comment(
                        "Iris (with or without shaders): every flush of its entity buffer",
                        "(Loconautics and Simulated Coasters add 3 per frame) walked all",
                        "its kept buffers twice (size total, then clear / free unused).",
                        "The size total is reused while no buffer was created, grown or",
                        "freed, and only the buffers used since the last flush are",
                        "cleared while none can be old enough to be freed. Same draws,",
                        "same buffers freed at the same flushes; self-checked. Iris",
                        "1.8.14-beta.1 only. Switches live; -Dctc.irisFlush.sweep=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("irisFlushSweepSkip", true);
        IRIS_FLUSH_EMPTY_READY_UP_SKIP = BUILDER
                .comment(
                        "Iris: a flush with nothing written since the previous one no",
                        "longer collects its 32 empty buffers and sorts an empty graph",
                        "(it would produce nothing). Self-checked. Iris 1.8.14-beta.1",
                        "only. Switches live; -Dctc.irisFlush.emptyReadyUp=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("irisFlushEmptyReadyUpSkip", true);
        IRIS_BATCH_RING_UPLOAD_SHADERS = BUILDER
                .comment(
                        "Iris WITH a shader pack, main pass: when Iris draws its batched",
                        "entity / block entity buffers, the vertex data is copied into one",
                        "persistent mapped GPU buffer and drawn from there instead of",
                        "re-creating a GL buffer for every draw (glBufferData: ~8% of the",
                        "render thread with 483 statues and Complementary). Same bytes,",
                        "same program calls (apply / draw / clear), same primitives; drawn",
                        "with a base vertex, so programs reading gl_VertexID / gl_BaseVertex",
                        "and tessellation programs keep Iris' upload (sources read back from",
                        "GL). The shadow pass is not changed. Iris 1.8.14-beta.1 (flush",
                        "checks). Switches live; -Dctc.irisRing.shaders=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("irisBatchRingUploadShaders", true);
        IRIS_BATCH_QUAD_SORT_POINT = BUILDER
                .comment(
                        "Iris WITH a shader pack: the translucent sort of Iris' batched",
                        "buffers (main pass: distance to the camera point; shadow pass:",
                        "orthographic depth; Sodium's sorters) gets the",
                        "same object-free fast path as irisBatch.fastQuadSort (one Vector3f",
                        "per quad and its lambdas skipped; same keys, same radix sort, same",
                        "index bytes). Self-tested against Sodium's own sort at first use,",
                        "then on real quads (first 16 sorts, then 1 in 256): any",
                        "difference turns the fast sorts off for the session.",
                        "OFF by default: on the bench the live check found one order",
                        "difference outside the NaN case with Iris' 54-byte format.",
                        "Switches live; -Dctc.irisSort.point=false.",
                        "Experimental and NOT counted as exact (that difference is not",
                        "explained): never turned on by a preset, off in VANILLA."
                )
                .define("irisBatchQuadSortPoint", false);
        PUT_BULK_DATA_SCRATCH = BUILDER
                .comment(
                        "Every baked quad drawn through a vertex consumer (items, block",
                        "models on entities / block entities, statues' items and armour) made",
                        "two new Java objects (a 32-byte scratch buffer and its int view):",
                        "most of what the render thread allocates (bench: 92 %, ~10 MB per",
                        "frame under a shader pack). On the render thread one kept buffer is",
                        "used instead. Same values written. Switches live;",
                        "-Dctc.putBulkScratch=false. Exact: driven by [general] exactOptimizations."
                )
                .define("putBulkDataScratch", true);
        IRIS_FLUSH_SEGMENT_MERGE = BUILDER
                .comment(
                        "Iris: with more than 32 render types in a flush, Iris splits a",
                        "type's geometry into several pieces drawn one after the other",
                        "(bench: ~4.5 draws per type with a shader pack, ~6.5 without).",
                        "The pieces of a type are drawn in one draw call instead: same",
                        "vertices, same order, same state. Never for a shader program that",
                        "uses gl_VertexID / gl_PrimitiveID or writes images / buffers",
                        "(read from its compiled source). Iris 1.8.14-beta.1 only.",
                        "Switches live; -Dctc.irisFlush.segmentMerge=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("irisFlushSegmentMerge", true);
        IRIS_CUSTOM_UNIFORM_DEDUPE = BUILDER
                .comment(
                        "Iris with a shader pack: every time an Iris program is made",
                        "current (each entity / block entity batch, each Flywheel draw of",
                        "Iris Flywheel Compat, main and shadow passes), Iris re-sent ALL",
                        "the pack's custom uniforms although their values only change",
                        "once per frame (player profile: 4.5% of the render thread). Each",
                        "program now receives them once per frame; a uniform value stays",
                        "in the GL program, so the GPU sees the same values. Programs",
                        "sharing a location with another uniform writer are left alone.",
                        "Self-checked (values read back from the GPU). Iris",
                        "1.8.14-beta.1 only. Switches live; -Dctc.irisUniforms=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("irisCustomUniformDedupe", true);
        IRIS_FRAMEBUFFER_REBIND_SKIP = BUILDER
                .comment(
                        "Iris with a shader pack: in its entity flush (main and shadow",
                        "passes) every render type bound the pack's framebuffer, drew,",
                        "then bound Minecraft's main framebuffer back, and the next type",
                        "bound the pack's framebuffer again (5-6% of the render thread",
                        "with many entity types). The bind back is now made only when",
                        "something could use it (a draw, clear, read-back, copy, an",
                        "unclassified render state, a vanilla shader, the end of the",
                        "flush); if the next bind is the framebuffer still bound, both",
                        "binds are skipped. Same framebuffer at every draw. Self-checked",
                        "(binding read back). Iris 1.8.14-beta.1 only. Switches live;",
                        "-Dctc.irisFboDefer=false. Exact: driven by [general] exactOptimizations."
                )
                .define("irisFramebufferRebindSkip", true);
        IRIS_MOD_FLUSH_SKIP = BUILDER
                .comment(
                        "Iris (with or without shaders): Loconautics 0.1.4BETA (after",
                        "entities) and Simulated Coasters 0.1.6 (after block entities)",
                        "draw everything Iris has buffered so far, every frame, in extra",
                        "flushes. Those two flushes are left to Iris' own flush a little",
                        "later in the same frame (before translucent terrain), as Iris",
                        "does without these mods. NOT exact: entities and block entities",
                        "are drawn in another order (depth-tested, so only coplanar faces",
                        "/ blending order can differ). Experimental, off by default: on",
                        "the 1.7.18 bench the work only moves to Iris' flush (same draws),",
                        "no FPS gain measured. Iris 1.8.14-beta.1 + those exact mod",
                        "versions only. Turned off by the VANILLA preset, never turned on",
                        "by a preset. Switches live; -Dctc.irisModFlushSkip=false."
                )
                .define("irisModFlushSkip", false);
        FLYWHEEL_COGWHEEL_CHAINS = BUILDER
                .comment(
                        "Bits'n'Bobs cogwheel chains drawn by Flywheel instead of re-emitted",
                        "on the CPU every frame (CogwheelChainBlockEntityRenderer, ~7 us per",
                        "chain per frame). Same three paths as bnb (mitred joints within 16",
                        "blocks, plain links, thin links past 48), same scroll and lighting.",
                        "bnb 0.0.44 only. Needs flywheelItems (restart to install; once",
                        "installed it switches live). Inert with Flywheel off or a shader pack."
                )
                .define("flywheelCogwheelChains", true);
        FLYWHEEL_ITEMS_STATIC_OVERRIDES = BUILDER
                .comment(
                        "GPU item visuals (gauge / funnel filter slots, depot and belt",
                        "items...) also take item models with overrides that resolve from",
                        "the item stack alone: vanilla ones (armour trims, damage, custom",
                        "model data... - never the clock or compasses, never a property a",
                        "mod registered) and Sophisticated Storage barrels. The CPU",
                        "renderer resolves those to the same model every frame, so the",
                        "captured model is the same pixels. Switches live (holders move at",
                        "their next refresh, within 2 s)."
                )
                .define("flywheelItemsStaticOverrides", true);
        ROTATING_OVERSTRESS_DEDUPE = BUILDER
                .comment(
                        "Every tick, Create re-colours each shaft / cogwheel Flywheel",
                        "instance for the overstress flash and marks it changed even when",
                        "the colour did not change, so the frame after each tick re-uploads",
                        "every rotating instance to the GPU. The update is skipped when the",
                        "instance already has that exact colour (audited Create / addon",
                        "visuals only). Same GPU data, same pixels. Switches live."
                )
                .define("rotatingOverstressDedupe", true);
        FLW_MERGE_SKIP_CLEAN = BUILDER
                .comment(
                        "Flywheel tries to merge half-empty instance pages of every",
                        "instancer every frame, in the last step the render thread waits",
                        "for. An instancer whose pages did not change since its last merge",
                        "pass (nothing to merge) skips it. Same instance layout. Switches",
                        "live."
                )
                .define("flwMergeSkipClean", true);
        FACTORY_PATH_POSE_PREFIX = BUILDER
                .comment(
                        "GPU factory gauge connection paths: while a gauge bulb fades, the",
                        "part of the segment poses shared by a whole connection is",
                        "computed once per connection instead of once per segment. Same",
                        "matrices. Switches live."
                )
                .define("factoryPathPosePrefix", true);
        EVENT_BUS_ANNOTATION_FAST_PATH = BUILDER
                .comment(
                        "NeoForge reads each event listener's @SubscribeEvent annotation",
                        "through a slow reflective proxy on every cancellable event",
                        "(entity ticks, HUD layers, render events). The two annotation",
                        "values are copied once into a plain object. Same listeners, same",
                        "order, same results. Switches live."
                )
                .define("eventBusAnnotationFastPath", true);
        BUILDER.pop();

        BUILDER.comment(
                "EXPERIMENTAL block entity renderer replay cache (1.7.0). A block",
                "entity whose renderer output stays bit-identical over several",
                "captures (signs, barrel labels, gauges at rest, chains at speed 0,",
                "closed chests...) is no longer rendered: its recorded vertices are",
                "copied to the frame with the current camera / ship transform. Any",
                "data packet, block event, block or light change, packed light",
                "change or resource reload sends it back to live rendering; the",
                "real renderer is also re-run every revalidateMs and when the",
                "camera moved cameraMoveBlocks, and any difference = live again.",
                "Renderers that read the camera rotation, test the frustum, draw",
                "immediately or use exotic vertex formats are excluded on their",
                "own. Paused while an Iris shader pack is active. Live switchable;",
                "/ctcclient replay shows the counters."
        ).push("beReplay");

        BE_REPLAY = BUILDER
                .comment("Master switch (default off until validated in game).")
                .define("enabled", false);
        BE_REPLAY_REVALIDATE_MS = BUILDER
                .comment(
                        "A replayed block entity runs its real renderer again about every",
                        "this many milliseconds (random phase) and compares: the longest a",
                        "change that comes without any event (custom mod packet, client",
                        "side effect) can stay invisible. Lower = safer, higher = faster."
                )
                .defineInRange("revalidateMs", 500, 50, 10000);
        BE_REPLAY_STABLE_CAPTURES = BUILDER
                .comment("Identical captures needed before replaying (each at least captureSpacingTicks apart).")
                .defineInRange("stableCaptures", 4, 2, 32);
        BE_REPLAY_CAPTURE_SPACING_TICKS = BUILDER
                .comment("Game ticks between two learning captures (tick-driven animations must show up).")
                .defineInRange("captureSpacingTicks", 3, 1, 40);
        BE_REPLAY_CAMERA_MOVE_BLOCKS = BUILDER
                .comment(
                        "Re-run the real renderer when the camera moved this far since the",
                        "capture (distance-dependent output: sign outlines, detail distances,",
                        "Create filter render distance). 0 = off (not recommended)."
                )
                .defineInRange("cameraMoveBlocks", 2.0, 0.0, 64.0);
        BE_REPLAY_MEMORY_MB = BUILDER
                .comment("Memory cap for stored captures (least recently drawn dropped first).")
                .defineInRange("memoryMb", 64, 4, 1024);
        BE_REPLAY_MAX_VERTICES = BUILDER
                .comment("Block entities emitting more vertices than this are never cached (44 bytes per vertex).")
                .defineInRange("maxVertices", 32768, 64, 1048576);
        BE_REPLAY_AUTO_EXCLUDE = BUILDER
                .comment("Exclude a block entity class for the session when over 1/3 of its revalidations differ.")
                .define("autoExclude", true);
        BE_REPLAY_EXCLUSIONS = BUILDER
                .comment(
                        "Block entity classes never replayed: full class name prefix (a",
                        "package excludes a whole mod) or exact simple class name."
                )
                .defineListAllowEmpty(
                        "exclusions",
                        List.of(),
                        () -> "",
                        o -> o instanceof String
                );
        BUILDER.pop();
        BUILDER.comment(
                "HUD rendering relief (1.7.0). Live switchable."
        ).push("hud");

        FTB_MINIMAP_FRAME_CACHE = BUILDER
                .comment(
                        "FTB Chunks minimap: draw the whole minimap (map, icons, compass,",
                        "info lines) into a texture only when needed and show that",
                        "texture (one draw) on the other frames. Redrawn after",
                        "ftbMinimapFrameMaxAgeMs, when the player moves or turns past the",
                        "thresholds below, on resize / GUI scale change. Identical when",
                        "fresh; between redraws mobs, the clock and the map texture step",
                        "at the redraw rate. ~4% of the render thread on the 2026-11-16",
                        "profile. Default off until validated in game. Inert without",
                        "FTB Chunks."
                )
                .define("ftbMinimapFrameCache", false);
        FTB_MINIMAP_FRAME_MAX_AGE_MS = BUILDER
                .comment("Longest time a cached minimap frame is shown, ms (0 = redraw every frame).")
                .defineInRange("ftbMinimapFrameMaxAgeMs", 50, 0, 1000);
        FTB_MINIMAP_FRAME_MOVE_BLOCKS = BUILDER
                .comment("Player movement since the last redraw that forces a redraw, blocks.")
                .defineInRange("ftbMinimapFrameMoveBlocks", 0.25, 0.0, 8.0);
        FTB_MINIMAP_FRAME_YAW_DEGREES = BUILDER
                .comment("Player yaw change since the last redraw that forces a redraw, degrees (rotating minimap).")
                .defineInRange("ftbMinimapFrameYawDegrees", 0.5, 0.0, 45.0);

        APPLESKIN_BLIT_BATCHING = BUILDER
                .comment(
                        "AppleSkin HUD overlays (saturation, exhaustion, restored",
                        "hunger / health): consecutive icons of the same texture and GL",
                        "state drawn with one draw call (statusBarBatching's batcher;",
                        "needs statusBarBatching). Saturation alone was 0.73% of the",
                        "render thread. Same pixels. Inert without AppleSkin."
                )
                .define("appleSkinBlitBatching", true);
        XAERO_RADAR_INVISIBLE_FAST_PATH = BUILDER
                .comment(
                        "Xaero's Minimap radar: for an entity that is not invisible, the",
                        "\"hidden from you?\" test is answered without the two scoreboard team",
                        "lookups (the answer is \"no\" whatever the teams). Same result;",
                        "self-checked. Only with Xaero's Minimap 26.6.0. JVM cut:",
                        "-Dctc.xaeroRadarInvisibleFastPath=false. Exact: driven by [general] exactOptimizations."
                )
                .define("xaeroRadarInvisibleFastPath", true);
        BUILDER.pop();

        BUILDER.comment(
                "FTB Chunks large map (1.7.1): fixes of the freeze when zooming out.",
                "Live switchable. Only active with ftb-chunks-neoforge 2101.1.21",
                "(any other version: nothing is applied). Exact unless stated: the",
                "map shows the same pixels, only work without visible effect is removed.",
                "1.7.18: ftbMapDataLruRegions excepted, exact: driven by [general] exactOptimizations."
        ).push("ftbMap");

        FTB_MAP_LOCK_FREE_TILES = BUILDER
                .comment(
                        "The render thread gets an already created region image without",
                        "FTB's global map lock (FTB takes it for every tile every frame only",
                        "to create missing images). Same image returned."
                )
                .define("ftbMapLockFreeTiles", true);
        FTB_MAP_READ_OUTSIDE_LOCK = BUILDER
                .comment(
                        "Region files are read under a lock of their own instead of FTB's",
                        "global map lock (FTB holds it ~30-80 ms per region read, blocking",
                        "the render thread). Same data, published once fully read."
                )
                .define("ftbMapReadOutsideLock", true);
        FTB_MAP_BUFFERED_REGION_RENDER = BUILDER
                .comment(
                        "A region render writes its 262,144 pixels into a buffer copied",
                        "into the image in one lock hold (FTB locks once per pixel). Same",
                        "final image; meanwhile the previous image stays (no half-painted",
                        "region in the minimap)."
                )
                .define("ftbMapBufferedRegionRender", true);
        FTB_MAP_SKIP_EMPTY_REGIONS = BUILDER
                .comment(
                        "Regions FTB would render fully transparent (no explored or",
                        "claimed chunk, no file, no loaded-chunk view) are neither drawn",
                        "nor loaded (FTB allocates 4 MB + 1 MB + 1 MB of VRAM for each).",
                        "The screen shows the same colours."
                )
                .define("ftbMapSkipEmptyRegions", true);
        FTB_MAP_TILE_INITS_PER_FRAME = BUILDER
                .comment(
                        "New region tiles set up per frame, nearest to the screen centre",
                        "first (FTB sets up every newly visible tile in the same frame:",
                        "the stutter of a zoom-out step). A deferred tile is one FTB would",
                        "still show empty (its render has not started). 0 = no limit."
                )
                .defineInRange("ftbMapTileInitsPerFrame", 8, 0, 1024);
        FTB_MAP_SKIP_REDUNDANT_CLEAR = BUILDER
                .comment("Skips FTB's zero fill of a region image that was just allocated zeroed.")
                .define("ftbMapSkipRedundantClear", true);
        FTB_MAP_FAST_REGION_DECODE = BUILDER
                .comment(
                        "Region PNGs converted in bulk instead of one getRGB call per pixel.",
                        "Checked identical byte for byte on real region files."
                )
                .define("ftbMapFastRegionDecode", true);
        FTB_MAP_RENDER_PRIORITY = BUILDER
                .comment(
                        "Region renders run one at a time on FTB's map thread, regions",
                        "nearest to the screen centre first (FTB: random order). Same",
                        "images, they just appear centre first."
                )
                .define("ftbMapRenderPriority", true);
        FTB_MAP_DATA_LRU_REGIONS = BUILDER
                .comment(
                        "Most region data (4 MB each) kept in memory, least recently used",
                        "dropped first (never around the player, never unsaved changes).",
                        "Bounds the heap at a full zoom-out, but hovering a dropped region",
                        "shows ?? for the block line until it is read again (~30 ms):",
                        "not exact, hence 0 by default. 0 = FTB behaviour, otherwise at",
                        "least 32."
                )
                .defineInRange("ftbMapDataLruRegions", 0, 0, 4096);
        FTB_MAP_IMAGE_BUDGET_MB = BUILDER
                .comment(
                        "FTB frees region images with their data (every 5 min and when the",
                        "map closes), so reopening the map and zooming out reloads",
                        "everything. Images are now kept, up to this many MB (1 MB of",
                        "memory + 1 MB of VRAM per region); only images FTB would already",
                        "have freed are ever dropped. 0 = FTB behaviour."
                )
                .defineInRange("ftbMapImageBudgetMb", 512, 0, 65536);
        FTB_MAP_GRID_BATCHING = BUILDER
                .comment(
                        "Region grid lines of the large map in one draw call (needs guiTextBatching). Same pixels."
                )
                .define("ftbMapGridBatching", true);
        FTB_MAP_TILE_FILTER_DEDUPE = BUILDER
                .comment(
                        "A tile's GL filter is not set again when its texture already has it. Same pixels."
                )
                .define("ftbMapTileFilterDedupe", true);
        BUILDER.pop();

        BUILDER.comment(
                "Create: Lightworks (1.7.9). Live switchable. Only active with",
                "Lightworks 1.0.1 or 1.1.0 (any other version: nothing is applied). Exact:",
                "the lamps light the same pixels. Exact (1.7.18: driven by [general] exactOptimizations)."
        ).push("lightworks");

        LIGHTWORKS_OVERLAY_CACHE = BUILDER
                .comment(
                        "The light spots and dyed tints lamps paint on blocks are rebuilt",
                        "by Lightworks on the CPU every frame (78% of the render thread",
                        "with 36 floodlights). They are now built by Lightworks' own code",
                        "into GPU buffers kept across frames, each lamp's share rebuilt only",
                        "when its light, colour or visible faces change. Same quads, same",
                        "order, same blending. Not used under a shader pack or while a lamp",
                        "is on a Sable vehicle (Lightworks' own drawing then)."
                )
                .define("lightworksOverlayCache", true);
        LIGHTWORKS_OVERLAY_CULLING = BUILDER
                .comment(
                        "Overlay faces (with the cache: whole lamp spots) entirely outside",
                        "the view are not drawn (Lightworks draws all of them, even behind",
                        "the camera). Nothing visible is dropped."
                )
                .define("lightworksOverlayCulling", true);
        LIGHTWORKS_CHANGE_HISTORY = BUILDER
                .comment(
                        "Lightworks remembers the last 256 block changes to decide whether a",
                        "fixed lamp's light must be recomputed; after a burst of more than",
                        "256 (contraption assembly, drills, farms, /fill) it recomputes every",
                        "fixed lamp in the same tick (a hitch). The last 4096 are now kept,",
                        "so Lightworks' own nearness test decides instead. Only difference:",
                        "the old full recompute also refreshed, by chance, a lamp left stale by a",
                        "change Lightworks never records (e.g. a chunk reloading under its spot).",
                        "1.7.18: kept out of the exact optimizations by caution (that one",
                        "difference). On by default; follows the quality preset (off in",
                        "VANILLA)."
                )
                .define("lightworksChangeHistory", true);
        LIGHTWORKS_BEAM_FAST = BUILDER
                .comment(
                        "The translucent cone of every lit beam is rebuilt by Lightworks",
                        "on the CPU every frame (25% of the render thread with 100",
                        "floodlights, lens glow included): rim geometry, ~75 new vectors,",
                        "every side written twice.",
                        "The rim geometry is now kept per beam until the beam changes, only",
                        "the camera-dependent fade is computed each frame (Lightworks'",
                        "formulas, same floats), and the quads the GPU would discard (the",
                        "back-facing copy of each side, parts entirely off screen) are not",
                        "written. Same vertices, same pixels. Not used under a shader pack",
                        "(Lightworks' own drawing then)."
                )
                .define("lightworksBeamFast", true);
        LIGHTWORKS_BODY_REPLAY = BUILDER
                .comment(
                        "The bodies of searchlights, floodlights and headlights (yoke, head,",
                        "lens) are rebuilt by Lightworks from their models every frame (27%",
                        "of the render thread with 100 floodlights). Lightworks' own drawing",
                        "is now recorded once per lamp and replayed: the same calls with the",
                        "same values into the same buffer at the same moment, so the same",
                        "bytes in the same order as before. Re-recorded when the aim, colour,",
                        "brightness, light or models change; a lamp turned by a pan-tilt head",
                        "keeps Lightworks' drawing while it moves. Also on Sable ships and",
                        "Create contraptions (poses rebuilt every frame); not in Ponder or schematics."
                )
                .define("lightworksBodyReplay", true);
        BUILDER.pop();

        BUILDER.comment(
                "Straw Statues (1.7.14). Live switchable. Only active with Straw Statues",
                "21.1.0 (any other version: nothing is applied). Exact: the statues",
                "draw the same pixels, each switch checks itself against the mod's own",
                "code about once a second and turns itself off on any difference.",
                "Driven by [general] exactOptimizations (1.7.18). JVM cuts: -Dctc.statues=false (all), or",
                "-Dctc.<switch name>=false for one. /ctcclient statues shows the counters."
        ).push("strawStatues");

        STATUE_BODY_PARTS_CACHE = BUILDER
                .comment(
                        "The statue model rebuilds its list of body parts with a Java stream",
                        "every frame for every statue. The list is now kept while the parts",
                        "it is made of are the same objects (checked on every call)."
                )
                .define("statueBodyPartsCache", true);
        STATUE_SKIN_CACHE = BUILDER
                .comment(
                        "Every frame each statue looks its skin up twice in Minecraft's skin",
                        "cache (profile properties, cache key, Guava lookup). Once the skin has",
                        "finished loading it is kept per statue while the statue's profile is",
                        "the same; the real lookup still runs once a second (it keeps",
                        "Minecraft's 15 s cache entry alive exactly as before). Also keeps the",
                        "statue's body render type for the same texture."
                )
                .define("statueSkinCache", true);
        STATUE_NAME_CACHE = BUILDER
                .comment(
                        "The deadmau5-ears layer translates the statue's name every frame to",
                        "compare it with \"deadmau5\". The translated type name is kept while",
                        "the name and the language are the same (custom names: unchanged)."
                )
                .define("statueNameCache", true);
        STATUE_BODY_REPLAY = BUILDER
                .comment(
                        "The statue's body (skin model, 288 vertices) is rebuilt on the CPU",
                        "every frame. While nothing the model render reads changes (camera",
                        "position, statue pose and parts, light, overlay, colour), the exact",
                        "bytes it wrote the frame before are written again instead. Moving",
                        "the camera changes the input, so it only helps while you stand",
                        "still (looking around is fine). Layers (armour, items, cape) stay live.",
                        "Off under an Iris shader pack and with Entity Model Features, Entity",
                        "Texture Features or Figura."
                )
                .define("statueBodyReplay", true);
        STATUE_BAKE = BUILDER
                .comment(
                        "Statues that do not move are captured once (body, armour, held items,",
                        "cape, every layer) into GPU buffers and drawn from there: one draw per",
                        "render type and 64-block region instead of rebuilding, uploading and",
                        "drawing every statue every frame. The name tag and the render events",
                        "stay live. A statue is recaptured as soon as anything it is drawn from",
                        "changes (pose, equipment, skin, light...); animated ones (enchanted",
                        "glint, clocks, animated items) and semi-transparent skins stay on the",
                        "normal path. Self-checked every few seconds per statue. Paused under",
                        "an Iris shader pack, Fabulous graphics and Veil dynamic buffers; off",
                        "with Entity Model Features / Entity Texture Features / Figura.",
                        "JVM cut: -Dctc.statueBake=false."
                )
                .define("statueBake", true);
        STATUE_REPLAY = BUILDER
                .comment(
                        "1.7.18. Statues the GPU bake does not draw (Iris installed, with or without",
                        "a shader pack; Fabulous graphics; Veil dynamic buffers; statues the bake",
                        "refuses) and that do not move are captured once and their vertices are",
                        "copied into the world's buffers every frame instead of rebuilding the",
                        "model, armour, items and cape on the CPU. Same buffers, same order, same",
                        "bytes (positions within a few millionths of a block): the shader pack, its",
                        "sorting and its passes see what they saw before. Self-checked every few",
                        "seconds per statue. The Iris shadow pass keeps the normal path. Iris other",
                        "than 1.8.14-beta.1: off. JVM cut: -Dctc.statueReplay=false.",
                        "Exact: driven by [general] exactOptimizations."
                )
                .define("statueReplay", true);
        STATUE_BAKE_IRIS = BUILDER
                .comment(
                        "1.7.18. statueBake also runs when Iris is installed WITHOUT a shader pack:",
                        "the baked statues are drawn at the end of the entity loop, before Iris'",
                        "entity batches, instead of in Iris' order. Approximate (accepted): a",
                        "semi-transparent pixel of another entity in front of a statue may blend",
                        "differently. Needs statueBake; under a shader pack the bake stays paused.",
                        "JVM cut: -Dctc.statueBakeIris=false. Counted with the exact optimizations",
                        "like statueBake 1.7.14: driven by [general] exactOptimizations."
                )
                .define("statueBakeIris", true);
        STATUE_TRANSLUCENT_RELAXED = BUILDER
                .comment(
                        "1.7.18. Statues whose skin has semi-transparent pixels are also replayed",
                        "(statueReplay) and, under Iris without a shader pack, baked (statueBakeIris).",
                        "Approximate (accepted): where two semi-transparent layers overlap, their",
                        "drawing order may differ slightly from the normal path. Off: those statues",
                        "keep the normal path. JVM cut: -Dctc.statueTranslucentRelaxed=false.",
                        "Kept out of the exact optimizations by caution (may differ slightly). On by",
                        "default; follows the quality preset (off in VANILLA)."
                )
                .define("statueTranslucentRelaxed", true);
        STATUE_REPLAY_SHADOW = BUILDER
                .comment(
                        "1.7.18. statueReplay also in Iris' shadow pass (packs that cast entity",
                        "shadows): the statue's captured vertices are transformed by the shadow",
                        "view matrix of the frame on the CPU instead of rebuilding the model.",
                        "Approximate (accepted): positions within a few millionths of a block,",
                        "normals re-quantized. Needs statueReplay. JVM cut: -Dctc.statueReplayShadow=false.",
                        "Kept out of the exact optimizations by caution (may differ slightly). On by",
                        "default; follows the quality preset (off in VANILLA)."
                )
                .define("statueReplayShadow", true);
        STATUE_IDLE_TICK_SKIP = BUILDER
                .comment(
                        "1.7.18. NOT exact, follows the quality presets (off in VANILLA). Client",
                        "side: the per-tick update of a statue standing still (no server move or",
                        "interpolation pending, no velocity, fire, hurt / swing animation or",
                        "effect particles, rotations / scale unchanged) is skipped: on the client",
                        "it only re-derives values it already holds and probes fluids / rain",
                        "around it (483 statues: 3.5 ms and ~3 MB per client tick, i.e. every",
                        "tick frame slower). The pose sync from the server, hit wobble, break",
                        "particles and any server move still apply at once; every 16th tick the",
                        "full update runs anyway (water reaching a statue splashes within 0.8 s",
                        "instead of at once). -Dctc.statueIdleTick=false."
                )
                .define("statueIdleTickSkip", true);
        BUILDER.pop();

        BUILDER.comment(
                "1.7.20. Decorations that do not move are drawn like the statues: captured",
                "once with their own renderer, then baked into GPU buffers (statueBake,",
                "no shader pack) or replayed into Iris' buffers (statueReplay, shadow pass",
                "with statueReplayShadow). Same self-checks as the statues (two identical",
                "captures, recapture every 3-7 s, live check under Iris). Positions within a",
                "few millionths of a block, like statueBake. Needs statueBake / statueReplay.",
                "Exact: driven by [general] exactOptimizations. Live switchable."
        ).push("decorations");
        DECO_ARMOR_STANDS = BUILDER
                .comment(
                        "Vanilla armor stands (with their armour and held items). Moving, hit,",
                        "glowing or invisible stands keep the normal path. -Dctc.decoArmorStands=false",
                        "(-Dctc.deco=false: every decoration)."
                )
                .define("decoArmorStands", true);
        DECO_ITEM_FRAMES = BUILDER
                .comment(
                        "Item frames and glow item frames with the item inside. Frames holding a",
                        "map, a clock or a compass, enchanted items (glint, no shader pack) and",
                        "glowing frames keep the normal path. -Dctc.decoItemFrames=false."
                )
                .define("decoItemFrames", true);
        DECO_PAINTINGS = BUILDER
                .comment("Paintings. -Dctc.decoPaintings=false.")
                .define("decoPaintings", true);
        DECO_SIGNS = BUILDER
                .comment(
                        "Signs and hanging signs (board + text): the block entity replay cache",
                        "([beReplay]) runs for these two vanilla classes even with beReplay.enabled",
                        "off. A sign whose output stayed bit-identical over several captures is",
                        "replayed from its recorded vertices (text layout skipped); a block, light",
                        "or text change or any data packet sends it back to the real renderer at",
                        "once; a camera move of 2 blocks or the 500 ms revalidation re-runs it and",
                        "compares. Signs with glowing text and the sign under the crosshair stay",
                        "live. Paused under an Iris shader pack.",
                        "-Dctc.decoSigns=false."
                )
                .define("decoSigns", true);
        BUILDER.pop();

        BUILDER.comment(
                "Render scale (1.7.19, NOT exact: the world image is softer). The world",
                "(terrain, entities, block entities, hand, Iris shader passes) is drawn at a",
                "lower internal resolution, then upscaled to the window size BEFORE the HUD:",
                "HUD, text, inventories and screens stay sharp. 100% (off) in every quality",
                "preset; a value set by hand stays until a preset is applied again (back to",
                "100%). Worth it only when the graphics card limits. Not applied with Fabulous",
                "graphics (use Fancy) nor with a shader pack on another Iris build than",
                "1.8.14-beta.1. /ctcclient renderscale shows the state; any GL / shader",
                "error turns it off for the session. -Dctc.renderScale=false removes it."
        ).push("upscale");
        RENDER_SCALE = BUILDER
                .comment(
                        "Internal resolution of the world in percent of the window (each side).",
                        "100 = off (vanilla). 67 = about 45% of the pixels; 50 = 25%.",
                        "Switches live."
                )
                .defineInRange("renderScale", 100, 50, 100);
        RENDER_SCALE_FILTER = BUILDER
                .comment(
                        "Upscale filter: FSR1 = AMD FidelityFX Super Resolution 1 (EASU edge-adaptive",
                        "upscale + RCAS sharpening, MIT license), BILINEAR = plain bilinear (softer,",
                        "cheapest). Switches live."
                )
                .defineEnum("renderScaleFilter", RenderScaleFilter.FSR1);
        RENDER_SCALE_SHARPNESS = BUILDER
                .comment(
                        "FSR1 only: RCAS sharpening strength in percent (0 = no sharpening pass,",
                        "100 = AMD's maximum). Switches live."
                )
                .defineInRange("renderScaleSharpness", 50, 0, 100);

        RENDER_SCALE_AUTO = BUILDER
                .comment(
                        "Automatic render scale (1.7.20, NOT exact, off in every preset). While on,",
                        "renderScale is ignored: the world is drawn at 100%, and at",
                        "renderScaleAutoMin only while the FPS stay under renderScaleAutoTarget AND",
                        "the graphics card limits (GPU timer queries, no wait). Never lowered when",
                        "the processor limits (nothing to gain). A lowered step that does not bring",
                        "8% more FPS is undone. At most one change every 4 s, frozen while a menu is",
                        "open. Worth it mostly with a shader pack. Two steps only: under shader",
                        "packs 67-80% is often SLOWER than 100%. -Dctc.renderScaleAuto=false",
                        "removes it."
                )
                .define("renderScaleAuto", false);
        RENDER_SCALE_AUTO_TARGET = BUILDER
                .comment(
                        "renderScaleAuto: FPS to keep. Lowered under 95% of it, back to 100% when",
                        "the FPS at 100% would be 10% over it. Capped by the frame rate limit and,",
                        "with vsync, by the screen refresh rate."
                )
                .defineInRange("renderScaleAutoTarget", 60, 20, 240);
        RENDER_SCALE_AUTO_MIN = BUILDER
                .comment(
                        "renderScaleAuto: the lowered step in percent. 50 = 25% of the pixels",
                        "(biggest gain, small sign text damaged); 59 = about +11% FPS under",
                        "Complementary instead of +26%. Avoid 67-80 with a shader pack."
                )
                .defineInRange("renderScaleAutoMin", 50, 50, 90);
        BUILDER.pop();

        BUILDER.comment(
                "Smoother frames (1.7.20): fewer slow frames (1% / 0.1% low). Exact keys are",
                "driven by [general] exactOptimizations; non exact ones by the quality presets.",
                "-Dctc.lows=false removes the whole section, -Dctc.<key>=false one key."
        ).push("lows");
        ENTITY_RAIN_CHECK_SKIP = BUILDER
                .comment(
                        "Client living entities: the per-tick \"in water, rain or bubble column?\" test",
                        "is skipped when its only effect (put the fire out) cannot change anything",
                        "(client side, no fire). Cheaper ticks with rain or with weather mods",
                        "(Atmosphere). Same behaviour; self-checked. Exact. JVM cut:",
                        "-Dctc.entityRainCheckSkip=false."
                )
                .define("entityRainCheckSkip", true);
        PARTICLE_AIR_SECTION_SKIP = BUILDER
                .comment(
                        "Particles (campfire smoke, leaves, ash...): the per-tick block collision test",
                        "is skipped when every block it would read is air (empty chunk sections or",
                        "air blocks): it cannot find anything there. Same movement; self-checked.",
                        "Exact. JVM cut:",
                        "-Dctc.particleAirSectionSkip=false."
                )
                .define("particleAirSectionSkip", true);
        RL_PARSE_CACHE = BUILDER
                .comment(
                        "Ids written as text (\"modid:thing\") parsed again and again by some mods in",
                        "per-entity / per-tick code (MCreator mods): a successful parse is kept per",
                        "text (at most 16384) and reused. Ids are immutable: same result. Exact.",
                        "JVM cut: -Dctc.resourceLocationParseCache=false."
                )
                .define("resourceLocationParseCache", true);
        SPARK_BACKGROUND_OFF = BUILDER
                .comment(
                        "spark (profiler mod): its always-on \"background profiler\" is not started. On",
                        "Windows it dumps the game thread every 10 ms, and each dump briefly stops the",
                        "whole game: on a busy CPU some of these stops last 20-80 ms (isolated stutters).",
                        "Manual /spark profiles still work. Takes effect at the next game start.",
                        "Changes no picture. JVM cut: -Dctc.sparkBackgroundProfilerOff=false."
                )
                .define("sparkBackgroundProfilerOff", true);
        CHUNK_LOAD_SMOOTHING = BUILDER
                .comment(
                        "While chunks arrive (flying, elytra, trains): the received packets and the",
                        "chunk light jobs are handled within a small time budget per frame (2 ms /",
                        "1.5 ms), the rest on the next frames, in the same order. Fewer slow frames;",
                        "a new chunk can show up a few frames later. NOT exact (timing only); off in",
                        "the VANILLA preset. JVM cut: -Dctc.chunkLoadSmoothing=false."
                )
                .define("chunkLoadSmoothing", true);
        BUILDER.pop();

        CONFIG_VERSION = BUILDER
                .comment(
                        "Internal: last release whose upgrade steps ran on this file",
                        "(0 = written before 1.4.38). Do not edit."
                )
                .defineInRange("configVersion", 0, 0, Integer.MAX_VALUE);

        SPEC = BUILDER.build();
        migration1718KeptOff = new CopyOnWriteArrayList<>();
    }

    // Client-only optimization toggles.

    @SubscribeEvent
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
            if (fileVersion >= CURRENT_CONFIG_VERSION) return;

            // Detection runs before any of the VANILLA resets below change a value.
            QualityPresets detected = QualityPresets.detect();
            if (detected == QualityPresets.VANILLA) {
                // Toggles introduced after the file's version are switched off for
                // VANILLA users.
                if (fileVersion < CONFIG_VERSION_1438) {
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
            CONFIG_VERSION.set(CURRENT_CONFIG_VERSION);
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


    /**
     * This class is registered on the mod event bus. It holds the client config spec handles and
     * copies their current values into plain static fields and switch classes, so hot paths read a
     * field instead of querying the spec.
     */
    /**
     * These are spec handles, not values. Their contents are read only inside applyRuntimeValues,
     * and the copies made there go stale until it runs again.
     */

    // Copies the loaded config values into the runtime fields and the switch classes.
    private static void applyRuntimeValues() {
        // Each value is read once here and written to a static field, so changes in the config
        // file take effect only after this method runs again.
        ExactOptimizations.exactEnabled = g(EXACT_OPTIMIZATIONS);
        ExactOptimizations.clientDisabled = g(DISABLE_CLIENT_SIDE);
        // FileValues receives its own copy of the file settings. The clamp on the reduced distance
        // is applied here too.
        FileValues.distanceTickReduction = DISTANCE_TICK_REDUCTION.get();
        FileValues.fullRateDistance = FULL_RATE_DISTANCE.get();
        // The reduced-rate distance is never below the full-rate distance, so the reduced band can
        // be empty but never inverted. For example, full 48 and reduced 32 give reduced 48.
        FileValues.reducedRateDistance = Math.max(REDUCED_RATE_DISTANCE.get(), FileValues.fullRateDistance);
        FileValues.midDivisor = MID_DIVISOR.get(); FileValues.farDivisor = FAR_DIVISOR.get();
        FileValues.beRenderDistance = BE_RENDER_DISTANCE.get(); FileValues.otherBeRenderDistance = OTHER_BE_RENDER_DISTANCE.get();
        FileValues.behindCameraCulling = BEHIND_CAMERA_CULLING.get(); FileValues.soundDistanceCulling = SOUND_DISTANCE_CULLING.get();
        FileValues.soundProtectDistance = SOUND_PROTECT_DISTANCE.get(); FileValues.sableTickReduction = SABLE_TICK_REDUCTION.get();
        FileValues.sableFullRateDistance = SABLE_FULL_RATE_DISTANCE.get(); FileValues.sableRenderDistance = SABLE_RENDER_DISTANCE.get();
        FileValues.sableSoundProjection = SABLE_SOUND_PROJECTION.get(); FileValues.ragdollFastMobRender = RAGDOLL_FAST_MOB_RENDER.get();
        FileValues.ragdollSkinCache = RAGDOLL_SKIN_CACHE.get(); FileValues.ragdollLightPlayerLimbs = RAGDOLL_LIGHT_PLAYER_LIMBS.get();
        FileValues.itemStackCopies = ITEM_STACK_COPIES.get(); FileValues.breakParticleDistance = BREAK_PARTICLE_DISTANCE.get();
        FileValues.breakParticleThinning = BREAK_PARTICLE_THINNING.get(); FileValues.breakOverlayDistance = BREAK_OVERLAY_DISTANCE.get();
        // These class fields take the effective values of the same specs (FileValues keeps the file
        // values), so a new setting that belongs in both must be added in both places.
        distanceTickReduction = g(DISTANCE_TICK_REDUCTION);
        // This repeats the clamp from the FileValues copy.
        fullRateDistance = g(FULL_RATE_DISTANCE); reducedRateDistance = Math.max(g(REDUCED_RATE_DISTANCE), fullRateDistance);
        midDivisor = g(MID_DIVISOR); farDivisor = g(FAR_DIVISOR);
        // The mask is set only when midDivisor is a power of two; then midDivisor - 1 can stand in
        // for a modulo. For example, 4 gives mask 3, and 6 gives -1. Zero also gives -1, and 1
        // gives mask 0.
        midDivisorMask = (midDivisor & (midDivisor - 1)) == 0 ? midDivisor - 1 : -1;
        // Same rule for farDivisor: 8 gives mask 7, 10 gives -1. Readers must treat -1 as "no
        // mask" and use the divisor itself.
        farDivisorMask = (farDivisor & (farDivisor - 1)) == 0 ? farDivisor - 1 : -1;
        beRenderDistance = g(BE_RENDER_DISTANCE); otherBeRenderDistance = g(OTHER_BE_RENDER_DISTANCE);
        behindCameraCulling = g(BEHIND_CAMERA_CULLING); soundDistanceCulling = g(SOUND_DISTANCE_CULLING);
        soundLocalCulling  = g(SOUND_LOCAL_CULLING);
        soundCullDistance  = g(SOUND_CULL_DISTANCE);
        soundSpamCap       = g(SOUND_SPAM_CAP);
        soundMaxPerTick    = g(SOUND_MAX_PER_TICK);
        soundSpamCapPerSecond = g(SOUND_SPAM_CAP_PER_SECOND);
        // The setting is in milliseconds and is stored as nanoseconds. The double product is
        // truncated toward zero by the cast. For example, 0.25 ms becomes 250000 ns and 1.5 ms
        // becomes 1500000 ns.
        soundBudgetNanos   = (long) (g(SOUND_BUDGET_MS) * 1_000_000L);
        // The squared value is widened to double before multiplying, so large radii cannot
        // overflow int (an int square overflows past 46340). For example, 32 gives 1024.0. The
        // same line also pushes the culling exclusion patterns into CullingExclusions.
        soundProtectDistance = g(SOUND_PROTECT_DISTANCE); soundProtectDistanceSq = (double) soundProtectDistance * soundProtectDistance; com.example.createtickcontroller.client.CullingExclusions.setPatterns(g(CULLING_EXCLUSIONS));
        // Squared full-rate distance, widened to double before multiplying.
        fullRateDistanceSq = (double) fullRateDistance * fullRateDistance;
        // This squares the clamped reduced distance, so reducedRateDistanceSq is never below
        // fullRateDistanceSq.
        reducedRateDistanceSq = (double) reducedRateDistance * reducedRateDistance;
        // Squared block-entity render distance. It is stored even when the culling flag below ends
        // up false.
        beRenderDistanceSq = (double) beRenderDistance * beRenderDistance;
        otherBeRenderDistanceSq = (double) otherBeRenderDistance * otherBeRenderDistance;
        // Culling is marked active only for distances below 64. Any value of 64 or more leaves the
        // flag false, and the squared distance is then still stored but the flag is off.
        beRenderCullingActive = beRenderDistance < 64;
        // Same below-64 rule as the block-entity render distance, applied to the other
        // block-entity distance.
        otherBeRenderCullingActive = otherBeRenderDistance < 64;
        sableTickReduction = g(SABLE_TICK_REDUCTION); sableFullRateDistance = g(SABLE_FULL_RATE_DISTANCE); sableRenderDistance = g(SABLE_RENDER_DISTANCE); sableSoundProjection = g(SABLE_SOUND_PROJECTION);
        // Squared sable render distance, used together with sableRenderCullingActive below.
        sableRenderDistanceSq = (double) sableRenderDistance * sableRenderDistance;
        // Same below-64 rule for the sable render distance.
        sableRenderCullingActive = sableRenderDistance < 64;
        // Squared sable full-rate distance, widened to double like the others.
        sableFullRateDistanceSq = (double) sableFullRateDistance * sableFullRateDistance;
        ragdollFastMobRender = g(RAGDOLL_FAST_MOB_RENDER);
        ragdollSkinCache = g(RAGDOLL_SKIN_CACHE);
        // Turning the skin cache off also empties it. Entries cached before the switch are not
        // kept, and re-enabling starts from an empty cache.
        if (!ragdollSkinCache) com.example.createtickcontroller.client.RagdollSkinCache.clear();
        ragdollLightPlayerLimbs = g(RAGDOLL_LIGHT_PLAYER_LIMBS);
        modelPartLookupCache = g(MODEL_PART_LOOKUP_CACHE);
        itemStackCopies = g(ITEM_STACK_COPIES);
        breakParticleDistance = g(BREAK_PARTICLE_DISTANCE);
        // The squared distance is stored next to the plain value so per-particle checks can
        // compare squared lengths. For example, 24 gives 576.0.
        breakParticleDistanceSq = (double) breakParticleDistance * breakParticleDistance;
        breakParticleThinning = g(BREAK_PARTICLE_THINNING);
        breakOverlayDistance = g(BREAK_OVERLAY_DISTANCE);
        // The squared overlay distance is widened to double before multiplying. For example, 16
        // gives 256.0.
        breakOverlayDistanceSq = (double) breakOverlayDistance * breakOverlayDistance;
        harvesterFlywheelVisual = g(HARVESTER_FLYWHEEL_VISUAL);
        hotbarCache = g(HOTBAR_CACHE);
        // The hotbar refresh rate is stored as given. Any conversion to an interval happens where
        // the field is read.
        hotbarCacheHz = g(HOTBAR_CACHE_HZ);
        rainSplashThinning = g(RAIN_SPLASH_THINNING);
        particleFastPaths = g(PARTICLE_FAST_PATHS);
        lightworksOverlayCache = g(LIGHTWORKS_OVERLAY_CACHE);
        lightworksOverlayCulling = g(LIGHTWORKS_OVERLAY_CULLING);
        lightworksChangeHistory = g(LIGHTWORKS_CHANGE_HISTORY);
        lightworksBeamFast = g(LIGHTWORKS_BEAM_FAST);
        lightworksBodyReplay = g(LIGHTWORKS_BODY_REPLAY);
        com.example.createtickcontroller.client.statue.StatueSwitches.bodyPartsCache
                = g(STATUE_BODY_PARTS_CACHE);
        com.example.createtickcontroller.client.statue.StatueSwitches.skinCache
                = g(STATUE_SKIN_CACHE);
        com.example.createtickcontroller.client.statue.StatueSwitches.nameCache
                = g(STATUE_NAME_CACHE);
        com.example.createtickcontroller.client.statue.StatueSwitches.bodyReplay
                = g(STATUE_BODY_REPLAY);
        com.example.createtickcontroller.client.statue.StatueBake.configEnabled
                = g(STATUE_BAKE);
        com.example.createtickcontroller.client.statue.StatueReplay.configEnabled
                = g(STATUE_REPLAY);
        com.example.createtickcontroller.client.statue.StatueBake.irisConfig
                = g(STATUE_BAKE_IRIS);
        com.example.createtickcontroller.client.statue.StatueReplay.translucentRelaxed
                = g(STATUE_TRANSLUCENT_RELAXED);
        com.example.createtickcontroller.client.statue.StatueReplay.shadowEnabled
                = g(STATUE_REPLAY_SHADOW);
        com.example.createtickcontroller.client.statue.DecoEntities.armorStandsConfig
                = g(DECO_ARMOR_STANDS);
        com.example.createtickcontroller.client.statue.DecoEntities.itemFramesConfig
                = g(DECO_ITEM_FRAMES);
        com.example.createtickcontroller.client.statue.DecoEntities.paintingsConfig
                = g(DECO_PAINTINGS);
        thirdPartyTickFixes = g(THIRD_PARTY_TICK_FIXES);
        playerLayerDistance = g(PLAYER_LAYER_DISTANCE);
        // The squared player layer distance is widened to double before multiplying, so it cannot
        // overflow int.
        playerLayerDistanceSq = (double) playerLayerDistance * playerLayerDistance;
        flatCrackOverlay    = g(FLAT_CRACK_OVERLAY);
        clientTickerParking = g(CLIENT_TICKER_PARKING);
        ftbMinimapBatching = g(FTB_MINIMAP_BATCHING);
        ftbMinimapIconHz = g(FTB_MINIMAP_ICON_HZ);
        ftbMapIconBackground = g(FTB_MAP_ICON_BACKGROUND);
        statusBarBatching = g(STATUS_BAR_BATCHING);
        particleCollisionDistance = g(PARTICLE_COLLISION_DISTANCE);
        // Squared particle collision distance, kept alongside the plain value.
        particleCollisionDistanceSq = (double) particleCollisionDistance * particleCollisionDistance;
        flywheelItems = g(FLYWHEEL_ITEMS);
        flywheelItemsDepot = g(FLYWHEEL_ITEMS_DEPOT);
        flywheelItemsFilters = g(FLYWHEEL_ITEMS_FILTERS);
        flywheelItemsBasin = g(FLYWHEEL_ITEMS_BASIN);
        flywheelItemsBelt = g(FLYWHEEL_ITEMS_BELT);
        flywheelPrinterHeads = g(FLYWHEEL_PRINTER_HEADS);
        flywheelPartials = g(FLYWHEEL_PARTIALS);
        flywheelFactoryPaths = g(FLYWHEEL_FACTORY_PATHS);
        flywheelGpuDebug = g(FLYWHEEL_GPU_DEBUG);
        flywheelItemGlint = g(FLYWHEEL_ITEM_GLINT);
        flywheelItemsMisc = g(FLYWHEEL_ITEMS_MISC);
        flywheelMeshKeepAlive = g(FLYWHEEL_MESH_KEEP_ALIVE);
        contraptionRenderFixes = g(CONTRAPTION_RENDER_FIXES);
        dynamicVisualThrottle = g(DYNAMIC_VISUAL_THROTTLE);
        dynamicVisualFullRateDistance = g(DYNAMIC_VISUAL_FULL_RATE_DISTANCE);
        dynamicVisualFarDivisor = g(DYNAMIC_VISUAL_FAR_DIVISOR);
        signTextDistance = g(SIGN_TEXT_DISTANCE);
        createDetailDistance = g(CREATE_DETAIL_DISTANCE);
        particleCollisionHalfRateDistance = g(PARTICLE_COLLISION_HALF_RATE_DISTANCE);
        // The half-rate collision distance is squared in double, so it cannot overflow int.
        particleCollisionHalfRateDistanceSq = (double) particleCollisionHalfRateDistance
                * particleCollisionHalfRateDistance;
        com.example.createtickcontroller.client.MiscRenderSwitches.shaderSamplerFastPath = g(SHADER_SAMPLER_FAST_PATH);
        com.example.createtickcontroller.client.MiscRenderSwitches.animateTickBiomeSkip = g(ANIMATE_TICK_BIOME_SKIP);
        com.example.createtickcontroller.client.MiscRenderSwitches.guiTextBatching = g(GUI_TEXT_BATCHING);
        com.example.createtickcontroller.client.MiscRenderSwitches.sodiumSectionCacheCleanup = g(SODIUM_SECTION_CACHE_CLEANUP);
        com.example.createtickcontroller.client.FpsMiscSwitches.beGlobalSectionCull = g(BE_GLOBAL_SECTION_CULL);
        com.example.createtickcontroller.client.FpsMiscSwitches.beSectionVerdicts = g(BE_SECTION_VERDICTS);
        com.example.createtickcontroller.client.FpsMiscSwitches.beSlotCache = g(BE_SLOT_CACHE);
        com.example.createtickcontroller.client.FpsMiscSwitches.beSectionFilter = g(BE_SECTION_FILTER);
        com.example.createtickcontroller.client.FpsMiscSwitches.beHintResync = g(BE_HINT_RESYNC);
        com.example.createtickcontroller.client.FpsMiscSwitches.xaeroRadarInvisibleFastPath = g(XAERO_RADAR_INVISIBLE_FAST_PATH);
        com.example.createtickcontroller.client.FpsMiscSwitches.flwFlapUpdateSkip = g(FLW_FLAP_UPDATE_SKIP);
        com.example.createtickcontroller.client.FpsMiscSwitches.fancyMenuThreadLocalFastPath = g(FANCYMENU_THREADLOCAL_FAST_PATH);
        com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches.sameTypeFastPath = g(IRIS_BATCH_SAME_TYPE_FAST_PATH);
        com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches.fastQuadSort = g(IRIS_BATCH_FAST_QUAD_SORT);
        com.example.createtickcontroller.client.irisbatch.IrisBatchSwitches.stateTransitions = g(IRIS_BATCH_STATE_TRANSITIONS);
        com.example.createtickcontroller.client.FpsMiscSwitches.flwInstancerDirtyFlags = g(FLW_INSTANCER_DIRTY_FLAGS);
        // This is a numeric interval, not a flag. It is passed through unchanged.
        com.example.createtickcontroller.client.FpsMiscSwitches.flwStagingFenceInterval = g(FLW_STAGING_FENCE_INTERVAL);
        com.example.createtickcontroller.client.FpsMiscSwitches.flwMeshPoolIncremental = g(FLW_MESH_POOL_INCREMENTAL);
        com.example.createtickcontroller.client.ClientTickSwitches.asyncSoundStart = g(ASYNC_SOUND_START);
        // This is a count limit for pending async sound starts, stored next to its on/off switch.
        com.example.createtickcontroller.client.ClientTickSwitches.asyncSoundMaxPending = g(ASYNC_SOUND_MAX_PENDING);
        com.example.createtickcontroller.client.ClientTickSwitches.parkedTickerCache = g(PARKED_TICKER_CACHE);
        com.example.createtickcontroller.client.ClientTickSwitches.ambientSoundsCaches = g(AMBIENT_SOUNDS_CACHES);
        com.example.createtickcontroller.client.ClientTickSwitches.animateTickBiomeCache = g(ANIMATE_TICK_BIOME_CACHE);
        com.example.createtickcontroller.client.GlSubmitSwitches.flwMergeTailClear = g(FLW_MERGE_TAIL_CLEAR);
        com.example.createtickcontroller.client.GlSubmitSwitches.flwDirtySetTestFirst = g(FLW_DIRTY_SET_TEST_FIRST);
        com.example.createtickcontroller.client.GlSubmitSwitches.skyColorFrameMemo = g(SKY_COLOR_FRAME_MEMO);
        com.example.createtickcontroller.client.GlSubmitSwitches.irisBatchRingUpload = g(IRIS_BATCH_RING_UPLOAD);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.enabled = g(DRAW_MERGE);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.countAlways = g(DRAW_MERGE_STATS);
        com.example.createtickcontroller.client.drawmerge.DrawMergeVerify.autoSamples = g(DRAW_MERGE_VERIFY_SAMPLES);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.fineBoxes = g(DRAW_MERGE_FINE_BOXES);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.forward = g(DRAW_MERGE_FORWARD);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.ring = g(DRAW_MERGE_RING);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.shaderKeep = g(DRAW_MERGE_SHADER_KEEP);
        com.example.createtickcontroller.client.drawmerge.DrawMerge.textureDefer = g(DRAW_MERGE_TEXTURE_DEFER);
        // The enable flag and the refresh interval in frames are passed together in one configure
        // call.
        com.example.createtickcontroller.client.BeLightCache.configure(
                g(BE_LIGHT_CACHE),
                g(BE_LIGHT_CACHE_REFRESH_FRAMES));
        com.example.createtickcontroller.client.BeRenderCpuSwitches.cogwheelChainFastLighter =
                g(COGWHEEL_CHAIN_FAST_LIGHTER);
        com.example.createtickcontroller.client.BeRenderCpuSwitches.beReplayBulkCopy =
                g(BE_REPLAY_BULK_COPY);
        com.example.createtickcontroller.client.BeRenderCpuSwitches.gaugeShadingFastCapture =
                g(GAUGE_SHADING_FAST_CAPTURE);
        com.example.createtickcontroller.client.RenderCacheSwitches.crackGeometryCache       = g(CRACK_GEOMETRY_CACHE);
        com.example.createtickcontroller.client.RenderCacheSwitches.sableEmptyLayerSkip      = g(SABLE_EMPTY_LAYER_SKIP);
        com.example.createtickcontroller.client.RenderCacheSwitches.veilUniformHashLookup    = g(VEIL_UNIFORM_HASH_LOOKUP);
        // applied() runs only after the three fields above are assigned. New fields of that class must
        // be set before this call, or they will not be included in it.
        com.example.createtickcontroller.client.RenderCacheSwitches.applied();
        com.example.createtickcontroller.client.RemeshSwitches.skipIdenticalServerLight   = g(REMESH_SKIP_IDENTICAL_SERVER_LIGHT);
        com.example.createtickcontroller.client.RemeshSwitches.skipUnchangedLightSections  = g(REMESH_SKIP_UNCHANGED_LIGHT_SECTIONS);
        com.example.createtickcontroller.client.RemeshSwitches.serverLightBorderOnly       = g(REMESH_SERVER_LIGHT_BORDER_ONLY);
        com.example.createtickcontroller.client.GpuSkipSwitches.chainConveyorChainsGpu = g(FLYWHEEL_CHAIN_CONVEYOR_CHAINS);
        com.example.createtickcontroller.client.GpuSkipSwitches.factoryPanelWholeSkip  = g(FACTORY_PANEL_WHOLE_SKIP);
        // All three dedupe flags are passed in one call.
        com.example.createtickcontroller.client.ShaderUniformDedupe.configure(
                g(SHADER_UNIFORM_DEDUPE),
                g(SHADER_SAMPLER_MAP_MIRROR),
                g(SODIUM_SPRITE_MARK_DEDUPE));
        // The three Iris batch flags are passed in one call.
        com.example.createtickcontroller.client.irisbatch.IrisBatchOptInSwitches.configure(
                g(IRIS_BATCH_VEIL_INERT_SHARDS),
                g(IRIS_BATCH_SHADER_KEEP),
                g(IRIS_BATCH_RENDER_ORDER_CACHE));
        com.example.createtickcontroller.client.irisbatch.FlushSweep.sweepSkip = g(IRIS_FLUSH_SWEEP_SKIP);
        com.example.createtickcontroller.client.irisbatch.FlushSweep.emptyReadyUpSkip = g(IRIS_FLUSH_EMPTY_READY_UP_SKIP);
        com.example.createtickcontroller.client.irisbatch.FlushMerge.enabled = g(IRIS_FLUSH_SEGMENT_MERGE);
        com.example.createtickcontroller.client.irisbatch.IrisRingUpload.shadersEnabled = g(IRIS_BATCH_RING_UPLOAD_SHADERS);
        com.example.createtickcontroller.client.irisbatch.IrisQuadSort.pointEnabled = g(IRIS_BATCH_QUAD_SORT_POINT);
        com.example.createtickcontroller.client.StatueIdleTick.enabled = g(STATUE_IDLE_TICK_SKIP);
        com.example.createtickcontroller.client.PutBulkScratch.enabled = g(PUT_BULK_DATA_SCRATCH);
        com.example.createtickcontroller.client.irisbatch.IrisUniformPush.enabled = g(IRIS_CUSTOM_UNIFORM_DEDUPE);
        com.example.createtickcontroller.client.irisbatch.IrisFboDefer.enabled = g(IRIS_FRAMEBUFFER_REBIND_SKIP);
        com.example.createtickcontroller.client.irisbatch.ModFlushSkip.enabled = g(IRIS_MOD_FLUSH_SKIP);
        com.example.createtickcontroller.client.GpuOptInSwitches.cogwheelChainsGpu = g(FLYWHEEL_COGWHEEL_CHAINS);
        com.example.createtickcontroller.client.GpuOptInSwitches.staticItemOverrides = g(FLYWHEEL_ITEMS_STATIC_OVERRIDES);
        com.example.createtickcontroller.client.FastPathSwitches.rotatingOverstressDedupe =
                g(ROTATING_OVERSTRESS_DEDUPE);
        com.example.createtickcontroller.client.FastPathSwitches.flwMergeSkipClean =
                g(FLW_MERGE_SKIP_CLEAN);
        com.example.createtickcontroller.client.FastPathSwitches.factoryPathPosePrefix = g(FACTORY_PATH_POSE_PREFIX);
        com.example.createtickcontroller.client.FastPathSwitches.eventBusAnnotationFastPath = g(EVENT_BUS_ANNOTATION_FAST_PATH);
        // Same ordering here: all four fields above are assigned before applied() is called.
        com.example.createtickcontroller.client.FastPathSwitches.applied();
        // The signs-only flag is set before configure is called, so both settings are already in
        // place when configure receives the other replay values.
        com.example.createtickcontroller.client.replay.BeReplay.setSignsOnly(g(DECO_SIGNS));
        // All replay settings are handed over in one call rather than as separate fields, so
        // adding a replay setting means extending this argument list.
        com.example.createtickcontroller.client.replay.BeReplay.configure(
                g(BE_REPLAY),
                g(BE_REPLAY_REVALIDATE_MS),
                g(BE_REPLAY_STABLE_CAPTURES),
                g(BE_REPLAY_CAPTURE_SPACING_TICKS),
                g(BE_REPLAY_CAMERA_MOVE_BLOCKS),
                g(BE_REPLAY_MEMORY_MB),
                g(BE_REPLAY_MAX_VERTICES),
                g(BE_REPLAY_AUTO_EXCLUDE),
                g(BE_REPLAY_EXCLUSIONS));
        com.example.createtickcontroller.client.BarrelCountCache.enabled =
                g(BARREL_COUNT_CACHE);
        // Disabling the barrel count cache also clears it, so re-enabling never sees counts from
        // before it was switched off.
        if (!com.example.createtickcontroller.client.BarrelCountCache.enabled)
            com.example.createtickcontroller.client.BarrelCountCache.clear();
        com.example.createtickcontroller.compat.BezierRuntimeCache.enabled =
                g(BEZIER_RUNTIME_CACHE);
        // Same clear-on-disable rule for the bezier runtime cache.
        if (!com.example.createtickcontroller.compat.BezierRuntimeCache.enabled)
            com.example.createtickcontroller.compat.BezierRuntimeCache.clear();
        com.example.createtickcontroller.client.HudPerfSwitches.ftbMinimapFrameCache =
                g(FTB_MINIMAP_FRAME_CACHE);
        com.example.createtickcontroller.client.HudPerfSwitches.ftbMinimapFrameMaxAgeMs =
                g(FTB_MINIMAP_FRAME_MAX_AGE_MS);
        com.example.createtickcontroller.client.HudPerfSwitches.ftbMinimapFrameMoveBlocks =
                g(FTB_MINIMAP_FRAME_MOVE_BLOCKS);
        com.example.createtickcontroller.client.HudPerfSwitches.ftbMinimapFrameYawDegrees =
                g(FTB_MINIMAP_FRAME_YAW_DEGREES);
        com.example.createtickcontroller.client.HudPerfSwitches.appleSkinBlitBatching =
                g(APPLESKIN_BLIT_BATCHING);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.lockFreeTiles =
                g(FTB_MAP_LOCK_FREE_TILES);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.readOutsideLock =
                g(FTB_MAP_READ_OUTSIDE_LOCK);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.bufferedRegionRender =
                g(FTB_MAP_BUFFERED_REGION_RENDER);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.skipEmptyRegions =
                g(FTB_MAP_SKIP_EMPTY_REGIONS);
        // A per-frame count limit, passed through unchanged.
        com.example.createtickcontroller.client.FtbMapPerfSwitches.tileInitsPerFrame =
                g(FTB_MAP_TILE_INITS_PER_FRAME);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.skipRedundantClear =
                g(FTB_MAP_SKIP_REDUNDANT_CLEAR);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.fastRegionDecode =
                g(FTB_MAP_FAST_REGION_DECODE);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.renderPriority =
                g(FTB_MAP_RENDER_PRIORITY);
        int ftbMapDataLru = g(FTB_MAP_DATA_LRU_REGIONS);
        // Zero or negative disables the LRU and stores 0. A positive value is raised to at least
        // 32. For example, 10 becomes 32, 100 stays 100, and -5 becomes 0.
        com.example.createtickcontroller.client.FtbMapPerfSwitches.dataLruRegions =
                ftbMapDataLru > 0 ? Math.max(ftbMapDataLru, 32) : 0;
        // The image budget is in megabytes and is passed through without conversion.
        com.example.createtickcontroller.client.FtbMapPerfSwitches.imageBudgetMb =
                g(FTB_MAP_IMAGE_BUDGET_MB);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.gridBatching =
                g(FTB_MAP_GRID_BATCHING);
        com.example.createtickcontroller.client.FtbMapPerfSwitches.tileFilterDedupe =
                g(FTB_MAP_TILE_FILTER_DEDUPE);
        // Each render-scale setting is passed twice: once through g and once read directly with
        // get().
        com.example.createtickcontroller.client.upscale.Upscaler.applyConfig(
                g(RENDER_SCALE),
                g(RENDER_SCALE_FILTER),
                g(RENDER_SCALE_SHARPNESS),
                RENDER_SCALE.get(),
                RENDER_SCALE_FILTER.get(),
                RENDER_SCALE_SHARPNESS.get());
        // Same paired argument pattern as the upscaler call, here for the automatic render scale
        // settings.
        com.example.createtickcontroller.client.upscale.RenderScaleAuto.applyConfig(
                g(RENDER_SCALE_AUTO),
                g(RENDER_SCALE_AUTO_TARGET),
                g(RENDER_SCALE_AUTO_MIN),
                RENDER_SCALE_AUTO.get(),
                RENDER_SCALE_AUTO_TARGET.get(),
                RENDER_SCALE_AUTO_MIN.get());
        com.example.createtickcontroller.client.lows.LowsSwitches.entityRainCheckSkip =
                g(ENTITY_RAIN_CHECK_SKIP);
        com.example.createtickcontroller.client.lows.LowsSwitches.particleAirSectionSkip =
                g(PARTICLE_AIR_SECTION_SKIP);
        com.example.createtickcontroller.client.lows.LowsSwitches.chunkLoadSmoothing =
                g(CHUNK_LOAD_SMOOTHING);
        com.example.createtickcontroller.client.lows.LowsSwitches.resourceLocationParseCache =
                g(RL_PARSE_CACHE);
        com.example.createtickcontroller.client.lows.LowsSwitches.sparkBackgroundProfilerOff =
                g(SPARK_BACKGROUND_OFF);
    }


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
