package com.example.createtickcontroller.config;

import com.example.createtickcontroller.client.upscale.RenderScaleFilter;
import java.util.List;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;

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

}
