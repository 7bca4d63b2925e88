package com.example.createtickcontroller.config;
import java.util.List;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * This class is registered on the mod event bus. It holds the client config spec handles and
 * copies their current values into plain static fields and switch classes, so hot paths read a
 * field instead of querying the spec.
 */
@EventBusSubscriber(modid = "createtickcontroller", bus = EventBusSubscriber.Bus.MOD)
public class TickControllerClientConfig {
    /**
     * These are spec handles, not values. Their contents are read only inside applyRuntimeValues,
     * and the copies made there go stale until it runs again.
     */
    private static final ModConfigSpec.BooleanValue EXACT_OPTIMIZATIONS;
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
    private static final ModConfigSpec.DoubleValue SOUND_BUDGET_MS;
    private static final ModConfigSpec.IntValue SOUND_PROTECT_DISTANCE;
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
    private static final ModConfigSpec.BooleanValue DECO_ARMOR_STANDS;
    private static final ModConfigSpec.BooleanValue DECO_ITEM_FRAMES;
    /**
     * This stays true until applyRuntimeValues overwrites it with the value from the file.
     */
    public static boolean distanceTickReduction = true;

    // Copies the loaded config values into the runtime fields and the switch classes.
    private static void applyRuntimeValues() {
        // Each value is read once here and written to a static field, so changes in the config
        // file take effect only after this method runs again.
        ExactOptimizations.exactEnabled = g(EXACT_OPTIMIZATIONS);
        ExactOptimizations.clientDisabled = g(DISABLE_CLIENT_SIDE);
        // FileValues receives its own copy of the file settings. The clamp on the reduced distance
        // is applied here too.
        FileValues.distanceTickReduction = g(DISTANCE_TICK_REDUCTION);
        FileValues.fullRateDistance = g(FULL_RATE_DISTANCE);
        // The reduced-rate distance is never below the full-rate distance, so the reduced band can
        // be empty but never inverted. For example, full 48 and reduced 32 give reduced 48.
        FileValues.reducedRateDistance = Math.max(g(REDUCED_RATE_DISTANCE), FileValues.fullRateDistance);
        FileValues.midDivisor = g(MID_DIVISOR); FileValues.farDivisor = g(FAR_DIVISOR);
        FileValues.beRenderDistance = g(BE_RENDER_DISTANCE); FileValues.otherBeRenderDistance = g(OTHER_BE_RENDER_DISTANCE);
        FileValues.behindCameraCulling = g(BEHIND_CAMERA_CULLING); FileValues.soundDistanceCulling = g(SOUND_DISTANCE_CULLING);
        FileValues.soundProtectDistance = g(SOUND_PROTECT_DISTANCE); FileValues.sableTickReduction = g(SABLE_TICK_REDUCTION);
        FileValues.sableFullRateDistance = g(SABLE_FULL_RATE_DISTANCE); FileValues.sableRenderDistance = g(SABLE_RENDER_DISTANCE);
        FileValues.sableSoundProjection = g(SABLE_SOUND_PROJECTION); FileValues.ragdollFastMobRender = g(RAGDOLL_FAST_MOB_RENDER);
        FileValues.ragdollSkinCache = g(RAGDOLL_SKIN_CACHE); FileValues.ragdollLightPlayerLimbs = g(RAGDOLL_LIGHT_PLAYER_LIMBS);
        FileValues.itemStackCopies = g(ITEM_STACK_COPIES); FileValues.breakParticleDistance = g(BREAK_PARTICLE_DISTANCE);
        FileValues.breakParticleThinning = g(BREAK_PARTICLE_THINNING); FileValues.breakOverlayDistance = g(BREAK_OVERLAY_DISTANCE);
        // These class fields duplicate what was just written to FileValues. Both copies are filled
        // from the same specs here, so a new setting that belongs in both must be added in both
        // places.
        distanceTickReduction = g(DISTANCE_TICK_REDUCTION);
        // This repeats the clamp from the FileValues copy, so both reducedRateDistance fields hold
        // the same clamped value.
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
        com.example.createtickcontroller.client.R5aSwitches.crackGeometryCache       = g(CRACK_GEOMETRY_CACHE);
        com.example.createtickcontroller.client.R5aSwitches.sableEmptyLayerSkip      = g(SABLE_EMPTY_LAYER_SKIP);
        com.example.createtickcontroller.client.R5aSwitches.veilUniformHashLookup    = g(VEIL_UNIFORM_HASH_LOOKUP);
        // applied() runs only after the three R5a fields above are assigned. New R5a fields must
        // be set before this call, or they will not be included in it.
        com.example.createtickcontroller.client.R5aSwitches.applied();
        com.example.createtickcontroller.client.RemeshSwitches.skipIdenticalServerLight   = g(REMESH_SKIP_IDENTICAL_SERVER_LIGHT);
        com.example.createtickcontroller.client.RemeshSwitches.skipUnchangedLightSections  = g(REMESH_SKIP_UNCHANGED_LIGHT_SECTIONS);
        com.example.createtickcontroller.client.RemeshSwitches.serverLightBorderOnly       = g(REMESH_SERVER_LIGHT_BORDER_ONLY);
        com.example.createtickcontroller.client.R5cSwitches.chainConveyorChainsGpu = g(FLYWHEEL_CHAIN_CONVEYOR_CHAINS);
        com.example.createtickcontroller.client.R5cSwitches.factoryPanelWholeSkip  = g(FACTORY_PANEL_WHOLE_SKIP);
        // All three dedupe flags are passed in one call.
        com.example.createtickcontroller.client.ShaderUniformDedupe.configure(
                g(SHADER_UNIFORM_DEDUPE),
                g(SHADER_SAMPLER_MAP_MIRROR),
                g(SODIUM_SPRITE_MARK_DEDUPE));
        // The three R6a flags are passed in one call.
        com.example.createtickcontroller.client.irisbatch.R6aSwitches.configure(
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
        com.example.createtickcontroller.client.R6bSwitches.cogwheelChainsGpu = g(FLYWHEEL_COGWHEEL_CHAINS);
        com.example.createtickcontroller.client.R6bSwitches.staticItemOverrides = g(FLYWHEEL_ITEMS_STATIC_OVERRIDES);
        com.example.createtickcontroller.client.R6cSwitches.rotatingOverstressDedupe =
                g(ROTATING_OVERSTRESS_DEDUPE);
        com.example.createtickcontroller.client.R6cSwitches.flwMergeSkipClean =
                g(FLW_MERGE_SKIP_CLEAN);
        com.example.createtickcontroller.client.R6cSwitches.factoryPathPosePrefix = g(FACTORY_PATH_POSE_PREFIX);
        com.example.createtickcontroller.client.R6cSwitches.eventBusAnnotationFastPath = g(EVENT_BUS_ANNOTATION_FAST_PATH);
        // Same ordering for R6c: all four R6c fields are assigned before applied() is called.
        com.example.createtickcontroller.client.R6cSwitches.applied();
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

}
