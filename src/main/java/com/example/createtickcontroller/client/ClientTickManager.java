package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.ExactOptimizations;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client tick manager holding the client side throttle state.
 */
@OnlyIn(Dist.CLIENT)
public class ClientTickManager {

    /** Global tick divisor. */
    private static volatile int globalTickDivisor = 1;

    /** Global sync divisor for animation state. */
    private static volatile int globalSyncDivisor = 1;

    /** Per type tick divisors, keyed by simple class name. */
    private static final Map<String, Integer> typeTickDivisors = new ConcurrentHashMap<>();

    /** Types the global divisor never throttles. */
    private static final Set<String> blacklistedTypes = ConcurrentHashMap.newKeySet();

    /** Sets the divisors and blacklist. */
    public static void setDivisors(int globalTick, int globalSync,
                                   Map<String, Integer> typeDivisors,
                                   Collection<String> blacklist) {
        // This is a full replacement: any type absent from typeDivisors or blacklist loses its
        // previous setting.
        globalTickDivisor = globalTick;
        globalSyncDivisor = globalSync;

        typeTickDivisors.clear();
        typeTickDivisors.putAll(typeDivisors);

        blacklistedTypes.clear();
        blacklistedTypes.addAll(blacklist);
    }

    /**
     * Gets animation tick divisor for a specific block entity type.
     * An explicit per type divisor above 1 wins; otherwise blacklisted types return 1 (no throttle).
     */
    public static int getDivisorForType(String typeName) {
        // Throttling disabled on the client
        if (ExactOptimizations.clientDisabled) {
            return 1;
        }

        // An explicit per type divisor wins over the blacklist below.
        Integer typeDivisor = typeTickDivisors.get(typeName);
        // A per type divisor of 1 or less is ignored. It does not force full rate; the type falls
        // through to the blacklist and global checks.
        if (typeDivisor != null && typeDivisor > 1) {
            return typeDivisor;
        }

        // The global fallback divisor never applies to blacklisted types.
        if (blacklistedTypes.contains(typeName)) {
            return 1;
        }

        // The value is returned as set, even if it is 0 or negative. The multipliers below clamp
        // it with Math.max(1, ...).
        return globalTickDivisor;
    }

    /**
     * Animation speed multiplier: the reciprocal of the entity type's tick divisor (at least 1).
     */
    public static float getAnimationSpeedMultiplier(SmartBlockEntity entity) {
        if (entity == null) return 1.0f;
        // Keys are simple names, so same-named classes in different packages share one entry.
        String typeName = entity.getClass().getSimpleName();
        int divisor = getDivisorForType(typeName);
        // For example, a divisor of 4 gives 0.25, while a divisor of 0 or 1 gives 1.0.
        return 1.0f / Math.max(1, divisor);
    }

    /**
     * Type keyed form of {@link #getAnimationSpeedMultiplier}.
     */
    public static float getAnimationSpeedMultiplierForType(String typeName) {
        int divisor = getDivisorForType(typeName);
        return 1.0f / Math.max(1, divisor);
    }

    /** Gets global tick divisor. */
    public static int getGlobalTickDivisor() {
        return globalTickDivisor;
    }

    /** Gets global sync divisor. */
    public static int getGlobalSyncDivisor() {
        return globalSyncDivisor;
    }

    /** Whether any throttling is active. */
    public static boolean isThrottlingActive() {
        // The blacklist and sync divisor are not counted here. A map that only holds divisors of 1
        // still reports active.
        return globalTickDivisor > 1 || !typeTickDivisors.isEmpty();
    }

    /** Resets every divisor to noop. */
    public static void reset() {
        globalTickDivisor = 1;
        globalSyncDivisor = 1;
        typeTickDivisors.clear();
        blacklistedTypes.clear();
    }
}
