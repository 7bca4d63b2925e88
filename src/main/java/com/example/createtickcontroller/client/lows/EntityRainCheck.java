package com.example.createtickcontroller.client.lows;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;

/**
 * Skips the client-side {@code isInWaterRainOrBubble} check for living entities with no fire ticks
 * whose classes don't declare the fire or rain methods themselves. A sampled self-check runs the
 * real check and turns the skip off for the session on a mismatch.
 */
public final class EntityRainCheck {

    private EntityRainCheck() { }

    private static final Logger LOGGER = LogUtils.getLogger();

    // One real check per 512 skips.
    private static int sample;
    /**
     * This is volatile so that a self-check turning the skip off is seen by every thread calling
     * canSkip.
     */
    private static volatile boolean disabled;

    public static long skipped;
    public static long checks;

    /**
     * True when no class from the entity's own up to LivingEntity declares isInWaterRainOrBubble,
     * extinguishFire, clearFire or setRemainingFireTicks.
     */
    private static final ClassValue<Boolean> PLAIN = new ClassValue<Boolean>() {
        // ClassValue computes the result once per class and caches it.
        @Override
        protected Boolean computeValue(Class<?> type) {
            try {
                // The walk stops before LivingEntity and Entity, so only subclass declarations
                // count.
                for (Class<?> c = type; c != null && c != LivingEntity.class && c != Entity.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        String n = m.getName();
                        // Methods are matched by name and parameter count only, so any method with
                        // one of these names and that arity makes the class non-plain.
                        if (m.getParameterCount() == 0
                                && (n.equals("isInWaterRainOrBubble") || n.equals("extinguishFire") || n.equals("clearFire"))) return Boolean.FALSE;
                        if (m.getParameterCount() == 1 && n.equals("setRemainingFireTicks")) return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            } catch (Throwable t) {
                // A reflection failure counts as not plain, so the real check runs.
                return Boolean.FALSE;
            }
        }
    };

    public static boolean canSkip(LivingEntity e) {
        return LowsSwitches.entityRainCheckSkip && LowsSwitches.JVM_ENTITY_RAIN_CHECK_SKIP && !disabled
                && e.level().isClientSide && e.getRemainingFireTicks() == 0 && PLAIN.get(e.getClass());
    }

    /** Entered under canSkip(): returns false without calling, verifying the current entity once per 512. */
    public static boolean skipped(LivingEntity e, Operation<Boolean> original) {
        skipped++;
        // This fires on every 512th skip, since 511 masks the low nine bits. Wrapping on int
        // overflow keeps the period because 2^32 is a multiple of 512.
        if ((++sample & 511) == 0) {
            checks++;
            try {
                // Skipping matches vanilla only if extinguishing an entity that already has 0 fire
                // ticks leaves it at 0. canSkip guaranteed that starting value.
                if (original.call(e)) {
                    e.extinguishFire();
                    if (e.getRemainingFireTicks() != 0) {
                        disabled = true;
                        LOGGER.warn("[CTC] entityRainCheckSkip self-check: {} kept {} fire ticks after extinguishFire, turned off for this session.",
                                e.getClass().getName(), e.getRemainingFireTicks());
                    }
                }
            } catch (RuntimeException ex) {
                disabled = true;
                LOGGER.warn("[CTC] entityRainCheckSkip self-check failed, turned off for this session.", ex);
            }
        }
        // The skipped check always reports false, as if the entity were out of water, rain and
        // bubbles.
        return false;
    }

    public static String describe() {
        return "entityRainCheckSkip=" + (LowsSwitches.entityRainCheckSkip && LowsSwitches.JVM_ENTITY_RAIN_CHECK_SKIP) + (disabled ? " DISABLED(self-check)" : "")
                + " skipped=" + skipped + " checks=" + checks;
    }
}
