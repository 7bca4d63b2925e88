package com.example.createtickcontroller.config;

import java.util.List;

import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.ModConfigSpec;

// Client-side tick, render, sound and particle tuning values, plus a nested holder of
// file-backed copies of some of them.
@EventBusSubscriber(modid = "createtickcontroller",
                    bus = EventBusSubscriber.Bus.MOD)
public class TickControllerClientConfig {
    private static final int CONFIG_VERSION_1438 = 1438;

    private static boolean migrationChecked;

    /**
     * A blank static final, so Java requires it to be assigned exactly once in a static
     * initializer of this class; migration1718KeptOff has the same rule.
     */
    public static final ModConfigSpec SPEC;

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
}
