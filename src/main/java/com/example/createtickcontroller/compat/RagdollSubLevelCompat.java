/*
 * Decides whether a Sable sub-level belongs to the player-ragdoll mod, so that callers such as the
 * ship list can skip ragdoll limbs. isRagdollSubLevel first reads the server sub-level's user-data
 * tag through a method handle bound once in resolve. If that tag does not settle it, it looks up
 * the block entity at the plot centre through SableCompat. Every entry point checks its resolver
 * first and turns any throwable into false or null, so callers never see a reflection failure.
 */
package com.example.createtickcontroller.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tells Sable Player Ragdoll sub-levels apart from other Sable sub-levels, by reflection over
 * Sable's {@code SubLevel} (see {@link SableCompat}). Every method answers false / null when Sable,
 * the ragdoll mod or their API are missing.
 */
public final class RagdollSubLevelCompat {

    // Every block entity of the ragdoll mod (player limbs, mob parts) lives in this package.
    private static final String RAGDOLL_PACKAGE = "dev.leo.sableplayerragdoll.";

    /** 0 = not tried, 1 = ready, -1 = disabled. */
    private static volatile int state = 0;
    /**
     * Bound together with getUserDataTag in resolve, and read only once state is 1. The later
     * volatile write of state makes both visible to other threads.
     */
    private static Class<?> serverSubLevelCls;
    private static MethodHandle getUserDataTag; // ServerSubLevel#getUserDataTag() -> CompoundTag

    private RagdollSubLevelCompat() {}

    /**
     * True for a ragdoll sub-level: its user data carries the ragdoll mod's owner keys
     * ("playerId", or "nonPlayer"=true), or the block at its plot centre is one of the mod's parts.
     */
    public static boolean isRagdollSubLevel(Object subLevel) {
        // A null sub-level, or an API that is not available, answers false before any reflection
        // runs.
        if (subLevel == null || !resolve()) return false;
        try {
            CompoundTag tag = userTag(subLevel);
            // The tag check is cheaper, so it runs first. A sub-level that is not a server
            // sub-level gives a null tag and falls through to the block check.
            if (tag != null && (tag.hasUUID("playerId") || tag.getBoolean("nonPlayer"))) return true;
            BlockEntity be = plotBlockEntity(subLevel);
            // Class names are compared as strings, so the ragdoll mod never has to be loaded here.
            // The trailing dot in the prefix stops a sibling package with a longer name from
            // matching.
            return be != null && be.getClass().getName().startsWith(RAGDOLL_PACKAGE);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Plot-space block at the centre of the sub-level (where a ragdoll part sits), or null. */
    public static BlockPos plotCenterBlock(Object subLevel) {
        // Only Sable's resolver is consulted here, so this still works when the ragdoll mod is
        // absent.
        if (subLevel == null || !SableCompat.resolve()) return null;
        try {
            return SableCompat.plotCenter(subLevel);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Level that holds the sub-level's plot, or null. */
    public static Level level(Object subLevel) {
        if (subLevel == null || !SableCompat.resolve()) return null;
        try {
            return SableCompat.level(subLevel);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Block entity at the plot centre, or null. */
    static BlockEntity plotBlockEntity(Object subLevel) {
        BlockPos c = plotCenterBlock(subLevel);
        Level l = level(subLevel);
        // Both lookups must succeed. Either one being null (no pose, no level or failed
        // reflection) gives null rather than a block entity from the wrong place.
        return c == null || l == null ? null : l.getBlockEntity(c);
    }

    /** The ragdoll mod's user data of a server sub-level, or null. */
    static CompoundTag userTag(Object subLevel) throws Throwable {
        // isInstance also answers false for null, so the handle is only ever invoked on a server
        // sub-level.
        if (!resolve() || !serverSubLevelCls.isInstance(subLevel)) return null;
        return (CompoundTag) getUserDataTag.invoke(subLevel);
    }

    private static boolean resolve() {
        // This is the fast path after the first attempt. Re-checking SableCompat.resolve means a
        // later SableCompat.disable also switches ragdoll detection off, without changing this
        // class's own state.
        if (state != 0) return state == 1 && SableCompat.resolve();
        synchronized (RagdollSubLevelCompat.class) {
            // The state is checked again under the lock, because another thread may have finished
            // resolving while this one waited.
            if (state != 0) return state == 1;
            try {
                net.neoforged.fml.ModList list = net.neoforged.fml.ModList.get();
                // state stays 0 here, so the next call tries again instead of disabling detection
                // for the session.
                if (list == null) return false; // too early: ask again later
                // A missing ragdoll mod or an unusable Sable disables detection for good, since
                // state is private and no code sets it back to 0.
                if (!list.isLoaded("sable_player_ragdoll") || !SableCompat.resolve()) {
                    state = -1;
                    return false;
                }
                serverSubLevelCls = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
                getUserDataTag = MethodHandles.publicLookup().findVirtual(serverSubLevelCls, "getUserDataTag",
                        MethodType.methodType(CompoundTag.class));
                // Set last, after both fields are assigned, so a thread that reads 1 also sees the
                // bound handle.
                state = 1;
            } catch (Throwable t) {
                // Any lookup failure, such as a missing class or a changed signature, disables
                // detection and logs a single warning.
                state = -1;
                com.example.createtickcontroller.CreateTickController.LOGGER.warn(
                        "[CTC] ragdoll sub-level detection unavailable (API mismatch): {}", t.toString());
            }
        }
        return state == 1;
    }
}
