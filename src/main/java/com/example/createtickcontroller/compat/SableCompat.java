/*
 * Binds Sable's sub-level API by reflection, once, in resolve. It serves public dashboard
 * operations (collect lists loaded ships, removeShip deletes one by id) and package-level helpers
 * shared by the other Sable compat classes. The reflective handles are static fields assigned
 * under a lock before state becomes 1, so every helper relies on resolve() having returned true
 * first. A runtime failure goes through disable, which sets state to -1 for the rest of the
 * session. From then on every path here and in the dependent classes falls back to empty or null
 * results.
 */
package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Sable sub-levels ("ships") seen from the server: the ship lists of the world snapshot, ship
 * removal from the dashboard, and the shared reflective core of the other Sable compat classes.
 *
 * Reflective + fail-soft, as {@link RagdollVoidRescue}: without Sable (or with an API mismatch)
 * the lists stay empty and removal finds nothing.
 */
public final class SableCompat {

    /** A loaded sub-level: world position and the chunk span of its plot. */
    public record ShipInfo(String name, String id, String fullId, String dim, double x, double z,
                           int plotMinCx, int plotMinCz, int plotMaxCx, int plotMaxCz) {}

    /** A sub-level Sable keeps stored while it is not loaded; position only. */
    public record HeldShipInfo(String id, String fullId, String dim, double x, double z) {}

    /** 0 = not tried, 1 = ready, -1 = disabled (Sable absent / API mismatch). */
    private static volatile int state = 0;
    /**
     * Cached answer of isPresent. It stays null until ModList has answered once.
     */
    private static volatile Boolean present;

    /**
     * These handles are written only inside resolve, before the volatile write of state, and read
     * only after resolve has returned true.
     */
    private static MethodHandle getContainer;     // static getContainer(ServerLevel) -> ServerSubLevelContainer
    private static MethodHandle getAllSubLevels;  // ()List<SubLevel>
    private static MethodHandle removeSubLevel;   // (SubLevel, SubLevelRemovalReason)
    private static MethodHandle getUniqueId;      // ()UUID
    private static MethodHandle isRemoved;        // ()boolean
    /**
     * logicalPose and getLevel are kept as reflective Methods rather than handles, so
     * setAccessible can open them on classes that are not public.
     */
    private static java.lang.reflect.Method logicalPose; // SubLevel#logicalPose() -> pose
    private static java.lang.reflect.Method getLevel;    // SubLevel#getLevel() -> Level
    private static java.lang.reflect.Method getName;     // SubLevel#getName() -> String, optional
    /**
     * The enum constant passed with every removeSubLevel call.
     */
    private static Object removedReason;          // SubLevelRemovalReason.REMOVED
    // Resolved lazily from the pose's runtime class, as RagdollVoidRescue does.
    private static volatile java.lang.reflect.Method posePosition, poseRotationPoint;

    private SableCompat() {}

    /** True when Sable is loaded. */
    public static boolean isPresent() {
        Boolean p = present;
        if (p == null) {
            try {
                net.neoforged.fml.ModList list = net.neoforged.fml.ModList.get();
                // present stays null here, so the lookup is retried on the next call instead of
                // caching false.
                if (list == null) return false; // too early: ask again later
                p = list.isLoaded("sable");
            } catch (Throwable t) {
                // A lookup that throws is cached as absent.
                p = false;
            }
            present = p;
        }
        return p;
    }

    /** Fills the loaded (non-ragdoll) sub-levels of every level; held ships stay empty. */
    public static void collect(MinecraftServer server, List<ShipInfo> ships, List<HeldShipInfo> held) {
        // Without the API the lists are left untouched, so the caller sees them empty.
        if (!resolve()) return;
        try {
            for (ServerLevel level : server.getAllLevels()) {
                String dim = level.dimension().location().toString();
                for (Object sub : subLevels(level)) {
                    if (RagdollSubLevelCompat.isRagdollSubLevel(sub)) continue; // limbs are not ships
                    String full = id(sub).toString();
                    org.joml.Vector3dc pos = position(sub);
                    // A sub-level without a pose is skipped rather than listed at 0, 0.
                    if (pos == null) continue;
                    BlockPos c = plotCenter(sub);
                    // The plot span is recorded as the single chunk that holds the plot centre.
                    // The shift by 4 floors, so block x -17 gives chunk -2 and block x 31 gives
                    // chunk 1. A missing centre gives chunk 0, 0.
                    int cx = c != null ? c.getX() >> 4 : 0, cz = c != null ? c.getZ() >> 4 : 0;
                    ships.add(new ShipInfo(name(sub, full), shortId(full), full, dim, pos.x(), pos.z(), cx, cz, cx, cz));
                }
            }
            // Sable's stored (unloaded) sub-levels are not reached: no API for them is known here.
        } catch (Throwable t) {
            // Entries added before the failure stay in the lists.
            disable(t);
        }
    }

    /**
     * Removes the sub-level whose full UUID or short id matches, on the calling (server) thread.
     *
     * @return a description of the removed sub-level, or null when nothing matches
     */
    public static String removeShip(MinecraftServer server, String idOrFullId) {
        // Null or blank input can never match, so it is refused before any reflection.
        if (idOrFullId == null || idOrFullId.isBlank() || !resolve()) return null;
        String key = idOrFullId.trim();
        try {
            for (ServerLevel level : server.getAllLevels()) {
                for (Object sub : subLevels(level)) {
                    String full = id(sub).toString();
                    // Both id forms are compared case-insensitively. If several sub-levels share a
                    // short id, the first one met across the levels is the one removed.
                    if (!full.equalsIgnoreCase(key) && !shortId(full).equalsIgnoreCase(key)) continue;
                    org.joml.Vector3dc pos = position(sub);
                    // The description is built before removal, while the pose can still be read.
                    String desc = name(sub, full) + " [" + full + "] in " + level.dimension().location()
                            + (pos != null ? String.format(" at %.0f %.0f", pos.x(), pos.z()) : "");
                    remove(level, sub);
                    return desc;
                }
            }
        } catch (Throwable t) {
            // A failure, even during removal itself, disables every Sable path and reports no
            // match.
            disable(t);
        }
        return null;
    }

    // --- Shared core (RagdollSubLevelCompat, RagdollOrphanSweeper, SableBorderCompat) ----------

    /** Resolves Sable's sub-level API once; false when Sable is absent or the API differs. */
    static boolean resolve() {
        // Unsynchronized fast path. state is volatile and is only set to 1 after every handle is
        // assigned.
        if (state != 0) return state == 1;
        synchronized (SableCompat.class) {
            // Checked again under the lock, because another thread may have resolved while this
            // one waited.
            if (state != 0) return state == 1;
            // An absent Sable disables the API for good; state is private and no code sets it back
            // to 0.
            if (!isPresent()) {
                state = -1;
                return false;
            }
            try {
                MethodHandles.Lookup l = MethodHandles.publicLookup();
                Class<?> containerCls = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
                Class<?> serverContainerCls = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
                Class<?> subLevelCls = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
                Class<?> reasonCls = Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason");
                getContainer = l.findStatic(containerCls, "getContainer",
                        MethodType.methodType(serverContainerCls, ServerLevel.class));
                getAllSubLevels = l.findVirtual(containerCls, "getAllSubLevels", MethodType.methodType(List.class));
                removeSubLevel = l.findVirtual(containerCls, "removeSubLevel",
                        MethodType.methodType(void.class, subLevelCls, reasonCls));
                getUniqueId = l.findVirtual(subLevelCls, "getUniqueId", MethodType.methodType(UUID.class));
                isRemoved = l.findVirtual(subLevelCls, "isRemoved", MethodType.methodType(boolean.class));
                logicalPose = accessible(subLevelCls.getMethod("logicalPose"));
                getLevel = accessible(subLevelCls.getMethod("getLevel"));
                // getName is optional. If the method is missing or does not return String, ships
                // are named by their short id.
                try {
                    getName = subLevelCls.getMethod("getName");
                    if (getName.getReturnType() != String.class) getName = null;
                } catch (NoSuchMethodException unnamed) {
                    getName = null; // ships are then named by their short id
                }
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object removed = Enum.valueOf((Class) reasonCls, "REMOVED");
                removedReason = removed;
                // Written last, so a thread that reads 1 sees every handle assigned above.
                state = 1;
            } catch (Throwable t) {
                state = -1;
                CreateTickController.LOGGER.warn("[CTC] Sable sub-level API unavailable (API mismatch): {}", t.toString());
            }
        }
        return state == 1;
    }

    /** Live sub-levels of a level, copied so callers may remove while walking. */
    @SuppressWarnings("unchecked")
    static List<Object> subLevels(ServerLevel level) throws Throwable {
        // A level without a container yields an empty list.
        Object container = getContainer.invoke(level);
        if (container == null) return List.of();
        List<Object> out = new ArrayList<>();
        // Copying into a new list lets callers remove sub-levels while they walk it. Sub-levels
        // already marked removed are filtered out here, so callers never see them.
        for (Object sub : (List<Object>) getAllSubLevels.invoke(container)) {
            if (!(boolean) isRemoved.invoke(sub)) out.add(sub);
        }
        return out;
    }

    static UUID id(Object sub) throws Throwable {
        return (UUID) getUniqueId.invoke(sub);
    }

    static void remove(ServerLevel level, Object sub) throws Throwable {
        Object container = getContainer.invoke(level);
        // Nothing happens when the level has no container.
        if (container != null) removeSubLevel.invoke(container, sub, removedReason);
    }

    /** World position of the sub-level (its logical pose), or null. */
    static org.joml.Vector3dc position(Object sub) throws Throwable {
        Object pose = logicalPose.invoke(sub);
        if (pose == null) return null;
        // Looked up on the runtime class of the first pose seen, then reused for every later pose.
        if (posePosition == null) posePosition = accessible(pose.getClass().getMethod("position"));
        return (org.joml.Vector3dc) posePosition.invoke(pose);
    }

    /** Plot-space block at the pose's rotation point (the middle of the sub-level's blocks), or null. */
    static BlockPos plotCenter(Object sub) throws Throwable {
        Object pose = logicalPose.invoke(sub);
        if (pose == null) return null;
        if (poseRotationPoint == null) poseRotationPoint = accessible(pose.getClass().getMethod("rotationPoint"));
        org.joml.Vector3dc p = (org.joml.Vector3dc) poseRotationPoint.invoke(pose);
        // containing floors each coordinate, so rotation point (10.5, 64.9, -0.2) becomes block
        // (10, 64, -1).
        return p == null ? null : BlockPos.containing(p.x(), p.y(), p.z());
    }

    /** Level holding the sub-level's plot, or null. */
    static Level level(Object sub) throws Throwable {
        // Any result that is not a Level, including null, gives null.
        return getLevel.invoke(sub) instanceof Level l ? l : null;
    }

    /** After a runtime failure every Sable path turns off for the rest of the session. */
    static void disable(Throwable t) {
        // Only state changes. The handles stay assigned but are no longer reached, because resolve
        // now answers false.
        state = -1;
        CreateTickController.LOGGER.warn("[CTC] Sable compat disabled (API mismatch): {}", t.toString());
    }

    // The runtime class may be non-public even where the method is public.
    private static java.lang.reflect.Method accessible(java.lang.reflect.Method m) {
        // Without this, invoking a public method declared on a class that is not public throws
        // IllegalAccessException.
        m.setAccessible(true);
        return m;
    }

    private static String name(Object sub, String fullId) {
        try {
            // A failed call or a blank name falls back to the short id.
            if (getName != null && getName.invoke(sub) instanceof String s && !s.isBlank()) return s;
        } catch (Throwable ignored) {}
        return shortId(fullId);
    }

    private static String shortId(String fullId) {
        // For a UUID string this is the first 8 hex characters, the group before the first hyphen.
        // Strings of 8 characters or fewer come back whole.
        return fullId.length() > 8 ? fullId.substring(0, 8) : fullId;
    }
}
