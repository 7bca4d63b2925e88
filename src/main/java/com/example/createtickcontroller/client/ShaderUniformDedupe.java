package com.example.createtickcontroller.client;

import net.minecraft.client.renderer.ShaderInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared state for shader uniform upload dedupe, the sampler map mirror and sprite-mark
 * dedupe: switches, the write epoch, the bound-program tracking, hook sightings and
 * diagnostics counters.
 */
public final class ShaderUniformDedupe {
    // Feature switches, set through configure().
    public static volatile boolean uniformDedupe = true;
    public static volatile boolean samplerMapMirror = true;
    public static volatile boolean spriteMarkDedupe = true;

    /** Bumped on every uniform write not owned by the dedupe path, and on foreign writes. */
    public static long epoch;

    // Set before an owned upload so the next glUniform write does not bump the epoch.
    public static boolean owned;
    public static Object pendingUniform;
    public static int pendingProgram;

    /**
     * The instance tracked while its program stays bound; cleared by {@link #useProgram}
     * when a different program is bound.
     */
    public static ShaderInstance window;
    public static int windowProgram;

    public static final int PROGRAM_UNKNOWN = Integer.MIN_VALUE;
    /**
     * The {@code glUseProgram} argument currently bound. {@link #PROGRAM_UNKNOWN}
     * means no {@code glUseProgram} hook has run yet.
     */
    public static int currentProgram = PROGRAM_UNKNOWN;
    public static int locationGeneration;

    public static long spriteMarkCall;
    public static boolean spriteMarkInCall;

    // Hook sightings; all must be seen before the dedupe may be trusted.
    public static boolean glUniformHookSeen;
    public static boolean useProgramHookSeen;
    public static boolean clearHookSeen;
    public static boolean uploadReturnHookSeen;

    // Uniform upload counters.
    public static long statSkipped;
    public static long statSent;
    public static long statForeign;
    // Sampler-uniform counters: skipped = already bound to the wanted slot; sent = upload went through.
    public static long statSamplerSkipped;
    public static long statSamplerSent;
    // Sprite-mark dedupe counters.
    public static long statSpriteSkipped;
    public static long statSpriteMarked;

    // Applies counted before the one-time statistics log line.
    private static int statApplies;
    private static boolean statLogged;

    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    private ShaderUniformDedupe() {}

    public static void countApply() {
        if (statLogged) return;
        if (++statApplies < 20_000) return;
        statLogged = true;
        try {
            LOGGER.info("[CTC] shaderUniformDedupe: uniform uploads skipped {} / sent {} / unknown-target {}; sampler uniforms skipped {} / sent {}; sodiumSpriteMarkDedupe skipped {} / marked {}",
                statSkipped,
                statSent,
                statForeign,
                statSamplerSkipped,
                statSamplerSent,
                statSpriteSkipped,
                statSpriteMarked);
        } catch (Throwable ignored) {}
    }

    /** True once every producer hook has been seen. */
    public static boolean hooksReady() {
        return glUniformHookSeen
                && useProgramHookSeen
                && clearHookSeen
                && uploadReturnHookSeen;
    }

    /** A uniform write from an unknown source: counts it and forces a resend. */
    public static void foreign() {
        ++statForeign;
        ++epoch;
    }

    /**
     * A glUniform write: consumes the ownership flag if set, otherwise bumps the epoch.
     */
    public static void glUniformWrite() {
        glUniformHookSeen = true;
        if (owned) {
            owned = false;
        } else {
            ++epoch;
        }
    }

    /** Records the bound program and drops the tracked window when a different program is bound. */
    public static void useProgram(int program) {
        useProgramHookSeen = true;
        currentProgram = program;
        if (window != null && program != windowProgram) window = null;
    }

    public static void configure(boolean uniforms, boolean samplerMirror,
            boolean spriteMark) {
        uniformDedupe = uniforms;
        samplerMapMirror = samplerMirror;
        spriteMarkDedupe = spriteMark;
    }

}
