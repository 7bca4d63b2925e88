/*
 * Holds the replacement values that config reads receive when exact mode is off or the client is
 * disabled. The static block fills two tables. EXACT holds keys whose value is overridden whenever
 * exactEnabled is false or clientDisabled is true, and PRESET_DRIVEN_1717 also records some of
 * those keys. KILL holds keys whose value is overridden only when clientDisabled is true.
 * effective() looks up each key by its full dotted path and then by its last segment. isExact,
 * exactOffValue and presetDriven1717 answer lookups against the same tables.
 */
package com.example.createtickcontroller.config;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExactOptimizations {

    private ExactOptimizations() {}

    /**
     * Insertion-ordered map from a key, either a bare name or a dotted path, to the value returned
     * in its place. Most values are Boolean.FALSE, but some are numbers, so callers get back
     * whatever type was stored.
     */
    static final Map<String, Object> EXACT = new LinkedHashMap<>();

    /**
     * Last-segment names added through exactPreset; each one is also a key in EXACT.
     */
    static final Set<String> PRESET_DRIVEN_1717 = new LinkedHashSet<>();

    /**
     * Overrides that apply only while clientDisabled is true, and only when EXACT has no entry for
     * the same key.
     */
    static final Map<String, Object> KILL = new LinkedHashMap<>();

    /**
     * Volatile so a change made on one thread is seen by the next effective() call on any other
     * thread without locking.
     */
    public static volatile boolean exactEnabled = true;

    /**
     * When true, effective() applies both EXACT and KILL, whatever exactEnabled holds.
     */
    public static volatile boolean clientDisabled = false;

    private static void exact(String key, Object off) {
        EXACT.put(key, off);
    }

    /**
     * Same as exact(), but also records the key in PRESET_DRIVEN_1717 so presetDriven1717()
     * reports it.
     */
    private static void exactPreset(String key, Object off) {
        EXACT.put(key, off);
        PRESET_DRIVEN_1717.add(key);
    }

    private static void kill(String key, Object off) {
        KILL.put(key, off);
    }

    static {
        // Shared constant for the many boolean entries below; numeric entries pass their value
        // directly.
        Boolean F = Boolean.FALSE;

        exact("bezierRuntimeCache", F);
        exact("barrelCountCache", F);
        exact("modelPartLookupCache", F);
        exact("appleSkinBlitBatching", F);
        exact("flywheelItemsDepot", F);
        exact("flywheelItemsFilters", F);
        exact("flywheelItemsBasin", F);
        exact("flywheelItemsBelt", F);
        exact("flywheelPrinterHeads", F);
        exact("flywheelPartials", F);
        exact("flywheelFactoryPaths", F);
        exact("flywheelItemsMisc", F);
        exact("flywheelMeshKeepAlive", F);

        exactPreset("flywheelItems", F);
        exactPreset("clientTickerParking", F);
        exactPreset("shaderSamplerFastPath", F);
        exactPreset("animateTickBiomeSkip", F);
        exactPreset("guiTextBatching", F);
        exactPreset("sodiumSectionCacheCleanup", F);
        exactPreset("beGlobalSectionCull", F);
        exactPreset("beSectionVerdicts", F);
        exactPreset("beSlotCache", F);
        exactPreset("flwFlapUpdateSkip", F);
        exactPreset("fancyMenuThreadLocalFastPath", F);

        exactPreset("statusBarBatching", F);
        exactPreset("irisBatchSameTypeFastPath", F);
        exactPreset("irisBatchFastQuadSort", F);
        exactPreset("irisBatchStateTransitions", F);

        exactPreset("flwInstancerDirtyFlags", F);
        // The override value here is the integer 1 rather than FALSE, so a read of this setting
        // gets an Integer back.
        exactPreset("flwStagingFenceInterval", 1);
        exactPreset("flwMeshPoolIncremental", F);
        exactPreset("parkedTickerCache", F);
        exactPreset("ambientSoundsCaches", F);
        exactPreset("animateTickBiomeCache", F);
        exactPreset("flwMergeTailClear", F);
        exactPreset("flwDirtySetTestFirst", F);
        exactPreset("skyColorFrameMemo", F);
        exactPreset("beLightCache", F);
        exactPreset("cogwheelChainFastLighter", F);
        exactPreset("beReplayBulkCopy", F);
        exactPreset("gaugeShadingFastCapture", F);
        exactPreset("crackGeometryCache", F);
        exactPreset("sableEmptyLayerSkip", F);
        exactPreset("veilUniformHashLookup", F);
        exactPreset("remeshSkipIdenticalServerLight", F);
        exactPreset("remeshSkipUnchangedLightSections", F);
        exactPreset("flywheelChainConveyorChains", F);
        exactPreset("factoryPanelWholeSkip", F);
        exactPreset("shaderUniformDedupe", F);
        exactPreset("shaderSamplerMapMirror", F);
        exactPreset("sodiumSpriteMarkDedupe", F);

        exactPreset("flywheelCogwheelChains", F);
        exactPreset("flywheelItemsStaticOverrides", F);
        exactPreset("rotatingOverstressDedupe", F);
        exactPreset("flwMergeSkipClean", F);
        exactPreset("factoryPathPosePrefix", F);
        exactPreset("eventBusAnnotationFastPath", F);

        exactPreset("drawMerge", F);
        exactPreset("drawMergeFineBoxes", F);
        exactPreset("drawMergeForward", F);
        exactPreset("drawMergeRing", F);
        exactPreset("drawMergeShaderKeep", F);
        exactPreset("drawMergeTextureDefer", F);

        exactPreset("ftbMapLockFreeTiles", F);
        exactPreset("ftbMapReadOutsideLock", F);
        exactPreset("ftbMapBufferedRegionRender", F);
        exactPreset("ftbMapSkipEmptyRegions", F);
        // Numeric override of 0; this and ftbMapImageBudgetMb are the integer entries in this
        // preset group.
        exactPreset("ftbMapTileInitsPerFrame", 0);
        exactPreset("ftbMapSkipRedundantClear", F);
        exactPreset("ftbMapFastRegionDecode", F);
        exactPreset("ftbMapRenderPriority", F);
        exactPreset("ftbMapImageBudgetMb", 0);
        exactPreset("ftbMapGridBatching", F);
        exactPreset("ftbMapTileFilterDedupe", F);

        exactPreset("lightworksOverlayCache", F);
        exactPreset("lightworksOverlayCulling", F);
        exactPreset("lightworksBeamFast", F);
        exactPreset("lightworksBodyReplay", F);

        exactPreset("statueBodyPartsCache", F);
        exactPreset("statueSkinCache", F);
        exactPreset("statueNameCache", F);
        exactPreset("statueBodyReplay", F);
        exactPreset("statueBake", F);

        exact("irisBatchRingUpload", F);
        exact("irisBatchVeilInertShards", F);
        exact("irisBatchShaderKeep", F);
        exact("irisBatchRenderOrderCache", F);
        exactPreset("irisFlushSegmentMerge", F);
        exactPreset("irisFlushSweepSkip", F);
        exact("irisBatchRingUploadShaders", F);
        exact("putBulkDataScratch", F);
        exactPreset("irisFlushEmptyReadyUpSkip", F);

        exactPreset("beSectionFilter", F);
        exactPreset("beHintResync", F);

        exactPreset("xaeroRadarInvisibleFastPath", F);

        exactPreset("statueReplay", F);
        exactPreset("statueBakeIris", F);
        exact("irisFramebufferRebindSkip", F);
        exact("irisCustomUniformDedupe", F);

        exact("entityRainCheckSkip", F);
        exact("particleAirSectionSkip", F);
        exact("resourceLocationParseCache", F);

        exact("decoArmorStands", F);
        exact("decoItemFrames", F);
        exact("decoPaintings", F);
        exact("decoSigns", F);

        // KILL entries take effect only on the clientDisabled branch of effective(). For example,
        // path [sound, soundSpamCap] with raw 20 has no EXACT entry, so while clientDisabled is
        // true the result is 0.
        kill("distanceTickReduction", F);
        kill("chunkLoadSmoothing", F);
        kill("sparkBackgroundProfilerOff", F);
        kill("midDivisor", 1);
        kill("farDivisor", 1);
        kill("beRenderDistance", 64);
        kill("otherBeRenderDistance", 64);
        kill("behindCameraCulling", F);
        kill("soundDistanceCulling", F);
        kill("soundLocalCulling", F);
        kill("soundSpamCap", 0);
        kill("soundMaxPerTick", 0);
        kill("soundSpamCapPerSecond", 0);
        // Stored as a Double, so the effective value for this key is 0.0 and not an Integer.
        kill("soundBudgetMs", 0.0);
        kill("sableTickReduction", F);
        kill("sableRenderDistance", 64);
        kill("fastMobRender", F);
        kill("skinCache", F);
        kill("lightPlayerLimbs", F);
        kill("itemStackCopies", 0);
        kill("breakParticleDistance", 64);
        kill("breakParticleThinning", 1);
        kill("breakOverlayDistance", 32);
        kill("harvesterFlywheelVisual", F);
        kill("hotbarCache", F);
        kill("rainSplashThinning", 1);
        kill("particleFastPaths", F);
        kill("irisBatchQuadSortPoint", F);
        kill("statueIdleTickSkip", F);
        kill("thirdPartyTickFixes", F);
        kill("playerLayerDistance", 0);
        kill("flatCrackOverlay", F);
        kill("ftbMinimapBatching", F);
        // This is the only entry in these tables whose override is TRUE instead of FALSE or a
        // number.
        kill("ftbMapIconBackground", Boolean.TRUE);
        kill("particleCollisionDistance", 0);
        kill("flywheelGpuDebug", F);
        kill("flywheelItemGlint", F);
        kill("contraptionRenderFixes", F);
        kill("dynamicVisualThrottle", F);
        kill("dynamicVisualFarDivisor", 1);
        kill("signTextDistance", 0);
        kill("createDetailDistance", 0);
        kill("particleCollisionHalfRateDistance", 0);
        kill("asyncSoundStart", F);
        kill("drawMergeStats", F);
        kill("remeshServerLightBorderOnly", F);
        kill("lightworksChangeHistory", F);
        kill("statueTranslucentRelaxed", F);
        kill("statueReplayShadow", F);
        kill("irisModFlushSkip", F);
        kill("renderScale", 100);
        kill("renderScaleAuto", F);
        // The key contains a dot, so only the full-path lookup can find it. The last-segment
        // lookup would search for "enabled".
        kill("beReplay.enabled", F);
        kill("ftbMinimapFrameCache", F);
        kill("ftbMapDataLruRegions", 0);
    }

    /**
     * Returns raw unchanged when exactEnabled is true and clientDisabled is false. Otherwise it
     * checks EXACT and then, if clientDisabled, KILL. path must hold at least one segment because
     * its last element is read by index. Example: path [render, drawMerge], raw TRUE, exactEnabled
     * false. The full key "render.drawMerge" is absent, but "drawMerge" maps to FALSE, so the
     * result is FALSE.
     */
    static Object effective(java.util.List<String> path, Object raw) {
        if (exactEnabled && !clientDisabled) return raw;
        String full = String.join(".", path);
        String last = path.get(path.size() - 1);
        // The containsKey check lets an entry stored under the full dotted path win over one
        // stored under the bare last segment.
        Object off = EXACT.containsKey(full) ? EXACT.get(full) : EXACT.get(last);
        // The stored values are never null, so null here means neither lookup found an entry.
        if (off != null) return off;
        if (clientDisabled) {
            off = KILL.containsKey(full) ? KILL.get(full) : KILL.get(last);
            if (off != null) return off;
        }
        return raw;
    }

    /**
     * Applies the same full-key-then-last-segment rule as effective(). For example,
     * "a.b.drawMerge" is true because "drawMerge" is a key.
     */
    public static boolean isExact(String key) {
        if (EXACT.containsKey(key)) return true;
        int dot = key.lastIndexOf('.');
        return dot >= 0 && EXACT.containsKey(key.substring(dot + 1));
    }

    /**
     * Returns null when neither the full path nor its part after the last dot is a key in EXACT.
     */
    static Object exactOffValue(String path) {
        if (EXACT.containsKey(path)) return EXACT.get(path);
        int dot = path.lastIndexOf('.');
        return dot >= 0 ? EXACT.get(path.substring(dot + 1)) : null;
    }

    /**
     * Unlike the other lookups, this one checks only the last segment, so a full dotted path is
     * never matched as a whole.
     */
    static boolean presetDriven1717(String path) {
        int dot = path.lastIndexOf('.');
        String last = dot >= 0 ? path.substring(dot + 1) : path;
        return PRESET_DRIVEN_1717.contains(last);
    }

    public static int exactKeyCount() {
        return EXACT.size();
    }
}
