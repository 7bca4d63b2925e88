package com.example.createtickcontroller.client.xaero;

import com.example.createtickcontroller.client.FpsMiscSwitches;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backs the {@code xaeroRadarInvisibleFastPath} option, which wraps the radar's {@code isInvisibleTo} call.
 *
 * For an entity whose class declares no own {@code isInvisibleTo} override below {@link Entity} and that is not
 * invisible, the fast path answers "not invisible" without calling the original. Every 128 to 383 fast answers
 * (randomly spaced), the original is called anyway; if it disagrees, the fast path turns off for the session, a
 * warning is logged and the original's answer is returned. {@link #disabled} is the kill switch.
 */
public final class XaeroRadarFastPath {

    /**
     * All log lines from this class go through the logger named "CTC".
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /**
     * Per entity class: whether no class between it and Entity declares an own one-argument isInvisibleTo. A class
     * declaring its own override is never trusted, and neither is a class whose methods cannot be examined. The
     * result is computed once per class.
     */
    private static final ClassValue<Boolean> INHERITS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // The walk stops before Entity, so Entity's own isInvisibleTo never disqualifies a
                // class; only a subclass declaring one does.
                for (Class<?> k = type; k != null && k != Entity.class; k = k.getSuperclass()) {
                    for (Method m : k.getDeclaredMethods()) {
                        // Any declared one-argument method of that name counts as an override,
                        // whatever its parameter type or modifiers.
                        if (m.getName().equals("isInvisibleTo") && m.getParameterCount() == 1) {
                            return false;
                        }
                    }
                }
                return true;
            } catch (Throwable ignored) {
            }
            // Reached only when reflection throws, such as a parameter type failing to load; the
            // class is then treated as overriding.
            return false;
        }
    };

    /** Volatile kill switch, set after a self-check mismatch. */
    public static volatile boolean disabled = false;

    /**
     * Plain counters, read only by describe().
     */
    public static long statFast;
    public static long statOriginal;
    public static long statChecked;
    public static long statMismatch;

    private static int rng = 0x9E3779B9;
    private static int countdown = 256;

    private XaeroRadarFastPath() {
    }

    /** Wraps a radar call to isInvisibleTo; see the class doc. */
    public static boolean isInvisibleTo(Entity target, Player player, Operation<Boolean> original) {
        // Cheap flag checks come first, then the per-class lookup, then isInvisible. A null target
        // always goes to the original.
        if (disabled || !FpsMiscSwitches.xaeroRadarInvisibleFastPath
                || !FpsMiscSwitches.JVM_XAERO_RADAR_INVISIBLE
                || target == null || !INHERITS.get(target.getClass())
                || target.isInvisible()) {
            statOriginal++;
            return original.call(target, player);
        }

        statFast++;
        // The first check comes after 256 fast answers; after that the spacing is 128 + (rng &
        // 0xFF), which is 128 to 383.
        if (--countdown <= 0) {
            // Xorshift step: from a nonzero value it never reaches zero, so the spacing keeps
            // varying.
            rng ^= rng << 13;
            rng ^= rng >>> 17;
            rng ^= rng << 5;
            countdown = 128 + (rng & 0xFF);
            statChecked++;

            // Self-check: the original must also report this entity as not invisible to the player.
            if (original.call(target, player)) {
                statMismatch++;
                disabled = true;
                LOGGER.warn("[CTC] xaeroRadarInvisibleFastPath self-check mismatch for {}: turned off for this session.",
                        target.getClass().getName());
                // Returns the original's answer, not the fast one.
                return true;
            }
        }
        return false;
    }

    /** A status line for the option; it is opt-in and JVM-bound, so be explicit. */
    public static String describe() {
        // False when the property is unset or is anything other than "true".
        boolean applied = Boolean.getBoolean("createtickcontroller.xaeroRadarMixinApplied");
        return "xaeroRadarInvisibleFastPath: mixin applied " + (applied
                ? "yes"
                : "no (Xaero's Minimap 26.6.0 absent or its radar not loaded yet)")
                + ", fast " + statFast + ", original " + statOriginal + ", checked " + statChecked
                + ", mismatches " + statMismatch
                + (disabled ? " (OFF after a mismatch)" : "");
    }
}
