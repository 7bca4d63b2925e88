package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;

/**
 * Each constant gives twenty values in constructor order. CUSTOM's zeros are never written or
 * matched.
 */
public enum QualityPresets {

    VANILLA(false,
            32, 64, 2, 4,
            64, 64, false, false,
            32, 64, 48, 2.0, 8,
            0,  64, 1, 32, 1, 0),
    ULTRA(true, 48, 96, 1, 1, 64, 64, true, true, 48, 64, 48, 2.0, 16,  0, 64, 1, 32, 1, 0),

    NORMAL(true, 32, 64, 2, 4, 48, 64, true, true, 32, 48, 48, 2.0, 8,  0, 48, 1, 32, 1, 0),

    LIGHT(true, 24, 48, 2, 8, 32, 48, true, true, 24, 32, 32, 1.5, 6,  2, 32, 2, 24, 2, 24),

    POTATO(true, 4, 16, 4, 16, 16, 24, true, true, 16, 24, 24, 1.0, 4,  1, 16, 4, 12, 4, 16),

    CUSTOM(false, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0.0, 0,  0, 0, 0, 0, 0, 0);

    public final boolean tickEnabled;
    public final int fullRate, reducedRate, midDivisor, farDivisor;
    public final int beRenderDistance, otherBeRenderDistance;
    public final boolean behindCamera, soundCulling;
    public final int sableFullRateDistance, sableRenderDistance;
    public final int soundCullDistance;
    public final double soundBudgetMs;
    public final int soundProtectDistance;
    public final int itemStackCopies;
    public final int breakParticleDistance;
    public final int breakParticleThinning;
    public final int breakOverlayDistance;
    public final int rainSplashThinning;
    public final int playerLayerDistance;

    QualityPresets(boolean tickEnabled, int fullRate, int reducedRate, int midDivisor, int farDivisor,
                   int beRenderDistance, int otherBeRenderDistance, boolean behindCamera, boolean soundCulling,
                   int sableFullRateDistance, int sableRenderDistance, int soundCullDistance, double soundBudgetMs,
                   int soundProtectDistance, int itemStackCopies,
                   int breakParticleDistance, int breakParticleThinning, int breakOverlayDistance,
                   int rainSplashThinning, int playerLayerDistance) {
        this.tickEnabled = tickEnabled;
        this.fullRate = fullRate;
        this.reducedRate = reducedRate;
        this.midDivisor = midDivisor;
        this.farDivisor = farDivisor;
        this.beRenderDistance = beRenderDistance;
        this.otherBeRenderDistance = otherBeRenderDistance;
        this.behindCamera = behindCamera;
        this.soundCulling = soundCulling;
        this.sableFullRateDistance = sableFullRateDistance;
        this.sableRenderDistance = sableRenderDistance;
        this.soundCullDistance = soundCullDistance;
        this.soundBudgetMs = soundBudgetMs;
        this.soundProtectDistance = soundProtectDistance;
        this.itemStackCopies = itemStackCopies;
        this.breakParticleDistance = breakParticleDistance;
        this.breakParticleThinning = breakParticleThinning;
        this.breakOverlayDistance = breakOverlayDistance;
        this.rainSplashThinning = rainSplashThinning;
        this.playerLayerDistance = playerLayerDistance;
    }

    /**
     * Write this preset into {@link TickControllerClientConfig}'s values, and flip the render-toggle
     * fast-path flags. {@code CUSTOM} is a no-op (keeps whatever is already there); the other presets
     * stamp every field they know about.
     */
    public void apply() {
        if (this == CUSTOM) return;
        // Argument order here is tick, full, reduced, far divisor, BE distance. The mid divisor is
        // set separately below.
        TickControllerClientConfig.setValues(tickEnabled, fullRate, reducedRate, farDivisor, beRenderDistance);
        TickControllerClientConfig.setMidDivisor(midDivisor);
        TickControllerClientConfig.setOtherRenderDistance(otherBeRenderDistance);
        // soundCulling feeds both the culling flags and local sound culling.
        TickControllerClientConfig.setCullingFlags(behindCamera, soundCulling);
        TickControllerClientConfig.setSoundLocalCulling(soundCulling);
        // Sable sound projection is not part of any preset; the current file value is passed back
        // unchanged.
        TickControllerClientConfig.setSableValues(tickEnabled, sableFullRateDistance, sableRenderDistance,
                TickControllerClientConfig.FileValues.sableSoundProjection);
        TickControllerClientConfig.setSoundGate(soundCullDistance, soundBudgetMs, soundProtectDistance);
        TickControllerClientConfig.setRenderExtras(itemStackCopies, breakParticleDistance,
                breakParticleThinning, breakOverlayDistance, rainSplashThinning, playerLayerDistance);
        // VANILLA turns both switch groups off, and every other preset turns them on.
        TickControllerClientConfig.setRenderSwitches(this != VANILLA);
        TickControllerClientConfig.setLowsPresetSwitches(this != VANILLA);
        // 5 Hz for POTATO, 8 for LIGHT, and 10 for the rest, VANILLA included.
        int ftbHz = this == POTATO ? 5 : this == LIGHT ? 8 : 10;
        TickControllerClientConfig.setFtbMinimapIconHz(ftbHz);
        // NORMAL falls through to 32.
        int particleDist = this == VANILLA ? 0
                : this == POTATO ? 12
                : this == LIGHT  ? 16
                : this == ULTRA  ? 48
                : 32;
        TickControllerClientConfig.setParticleCollisionDistance(particleDist);
        // CUSTOM has already returned, so the default branch never runs.
        switch (this) {
            case VANILLA -> TickControllerClientConfig.setDetailValues(24, 1, 0, 0, 0);
            case ULTRA   -> TickControllerClientConfig.setDetailValues(48, 1, 0, 0, 0);
            case NORMAL  -> TickControllerClientConfig.setDetailValues(24, 2, 0, 0, 16);
            case LIGHT   -> TickControllerClientConfig.setDetailValues(16, 3, 16, 16,  8);
            case POTATO  -> TickControllerClientConfig.setDetailValues(12, 4, 12, 12, 6);
            default -> {}
        }
        // Both methods return constants, so any preset resets the scale to 100% with auto off.
        TickControllerClientConfig.setRenderScalePercent(renderScale());
        TickControllerClientConfig.setRenderScaleAuto(renderScaleAuto());
    }

    public boolean renderScaleAuto() {
        return false;
    }

    public int renderScale() {
        return 100;
    }

    /**
     * The preset whose quality fields all match what's currently in {@link
     * TickControllerClientConfig}'s file values, or {@code CUSTOM} if none match. Only the listed
     * distance, culling and break-particle knobs are compared; the render-toggle flags are not.
     */
    public static QualityPresets detect() {
        // Presets are checked in declaration order and the first full match wins.
        for (QualityPresets p : values()) {
            if (p == CUSTOM) continue;
            // Sable distances, sound gate values, rain thinning and player layer distance are not
            // compared. A config that differs only in those still detects as this preset.
            if (TickControllerClientConfig.FileValues.distanceTickReduction == p.tickEnabled
                    && TickControllerClientConfig.FileValues.fullRateDistance == p.fullRate
                    && TickControllerClientConfig.FileValues.reducedRateDistance == p.reducedRate
                    && TickControllerClientConfig.FileValues.midDivisor == p.midDivisor
                    && TickControllerClientConfig.FileValues.farDivisor == p.farDivisor
                    && TickControllerClientConfig.FileValues.beRenderDistance == p.beRenderDistance
                    && TickControllerClientConfig.FileValues.otherBeRenderDistance == p.otherBeRenderDistance
                    && TickControllerClientConfig.FileValues.behindCameraCulling == p.behindCamera
                    && TickControllerClientConfig.FileValues.soundDistanceCulling == p.soundCulling
                    && TickControllerClientConfig.FileValues.itemStackCopies == p.itemStackCopies
                    && TickControllerClientConfig.FileValues.breakParticleDistance == p.breakParticleDistance
                    && TickControllerClientConfig.FileValues.breakParticleThinning == p.breakParticleThinning
                    && TickControllerClientConfig.FileValues.breakOverlayDistance == p.breakOverlayDistance) {
                return p;
            }
        }
        return CUSTOM;
    }
}
