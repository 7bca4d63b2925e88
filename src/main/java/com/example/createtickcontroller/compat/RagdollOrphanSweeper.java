/*
 * Runs a two-pass sweep on a server-tick timer. The first sweep that finds a ragdoll sub-level
 * with neither a live player owner nor a mob part records its id, and the next sweep removes it if
 * it is still orphaned. The reflective limb-to-root handle is resolved once, on the first due
 * sweep, and the outcome is cached in state. Any throw during a sweep turns the feature off for
 * the rest of the run.
 */
package com.example.createtickcontroller.compat;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Removes Sable Player Ragdoll limbs that the ragdoll mod no longer tracks (left over after a
 * restart or crash while someone was ragdolled).
 *
 * Every {@code ragdollOrphanSweepSeconds} it walks the ragdoll sub-levels of each level. One that
 * is neither part of a live player ragdoll (its owner online and riding the ragdoll seat) nor a
 * mob ragdoll part is a candidate; a candidate still orphaned on the next sweep is removed.
 * Reflective + fail-soft: without Sable and sable_player_ragdoll it does nothing.
 */
public final class RagdollOrphanSweeper {

    /**
     * Both names are compared against getClass().getName(), so the checks need no compile-time
     * link to the ragdoll mod.
     */
    private static final String RAGDOLL_SEAT = "dev.leo.sableplayerragdoll.entity.RagdollSeatEntity";
    private static final String MOB_PART = "dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity";

    /** 0 = not tried, 1 = ready, -1 = disabled. */
    private static int state = 0;
    /**
     * Assigned only when resolve reaches state 1. isLivePlayerRagdoll runs only after resolve has
     * returned true.
     */
    private static MethodHandle linkedRoot; // RagdollAssemblyHelper.linkedRoot(UUID) -> UUID (limb -> root)

    /** Orphans seen on the previous sweep. */
    private static final Set<UUID> CANDIDATES = new HashSet<>();
    /**
     * Server tick at or after which the next sweep runs. A value of 0 lets the first call sweep at
     * once.
     */
    private static long nextSweepTick = 0;

    private RagdollOrphanSweeper() {}

    public static void serverTick(MinecraftServer server) {
        // With the switch off, the method returns before the timer is touched.
        if (!TickControllerConfig.ragdollOrphanSweep) return;
        long tick = server.getTickCount();
        if (tick < nextSweepTick) return;
        // The interval is in seconds times 20 ticks, at least 1 second, so 30 gives 600 ticks. The
        // timer moves forward before resolve, so a failed resolve still waits a full interval
        // before the next check.
        nextSweepTick = tick + 20L * Math.max(1, TickControllerConfig.ragdollOrphanSweepSeconds);
        if (!resolve()) return;
        try {
            Set<UUID> orphans = new HashSet<>();
            int removed = 0;
            for (ServerLevel level : server.getAllLevels()) {
                List<Object> subs = SableCompat.subLevels(level);
                // Every sub-level of the level is indexed, not only ragdoll ones, so a limb's root
                // can be found in this level's map.
                Map<UUID, Object> byId = new HashMap<>();
                for (Object sub : subs) byId.put(SableCompat.id(sub), sub);
                for (Object sub : subs) {
                    if (!RagdollSubLevelCompat.isRagdollSubLevel(sub)) continue;
                    UUID id = SableCompat.id(sub);
                    if (isLivePlayerRagdoll(server, id, sub, byId) || isMobPart(sub)) continue;
                    // A second sighting removes the sub-level, while a first sighting only records
                    // it. With a 30-second interval, an orphan seen at tick 0 is removed on the
                    // sweep at tick 600 if it is still unclaimed.
                    if (CANDIDATES.contains(id)) {
                        SableCompat.remove(level, sub);
                        removed++;
                    } else {
                        orphans.add(id);
                    }
                }
            }
            // The old set is replaced, not merged. Ids that became live again drop out, and
            // removed ids never enter orphans, so they are not carried over.
            CANDIDATES.clear();
            CANDIDATES.addAll(orphans);
            if (removed > 0) {
                CreateTickController.LOGGER.info("[CTC] removed {} orphaned ragdoll sub-level(s)", removed);
            }
        } catch (Throwable t) {
            // Fail-soft: never throw into the server tick.
            state = -1;
            CANDIDATES.clear();
            CreateTickController.LOGGER.warn("[CTC] ragdoll orphan sweep disabled (API mismatch): {}", t.toString());
        }
    }

    /** Its own or its root's owner is online and still riding the ragdoll seat. */
    private static boolean isLivePlayerRagdoll(MinecraftServer server, UUID id, Object sub,
                                               Map<UUID, Object> byId) throws Throwable {
        UUID owner = owner(sub);
        // A limb carries no owner of its own, so its owner is taken from the root that linkedRoot
        // names. A null root, or a root equal to the limb itself, leaves it without an owner.
        if (owner == null) {
            UUID root = (UUID) linkedRoot.invoke(id);
            Object rootSub = root == null || root.equals(id) ? null : byId.get(root);
            if (rootSub != null) owner = owner(rootSub);
        }
        if (owner == null) return false;
        // The owner must be online and riding an entity whose runtime class name is the ragdoll
        // seat. An offline owner, or one riding anything else, counts as not live.
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        return player != null && player.getVehicle() != null
                && player.getVehicle().getClass().getName().equals(RAGDOLL_SEAT);
    }

    /** Player id of a player ragdoll ("playerId" set, "nonPlayer" not true), else null. */
    private static UUID owner(Object sub) throws Throwable {
        CompoundTag tag = RagdollSubLevelCompat.userTag(sub);
        // CompoundTag.getBoolean returns false for a missing key, so a tag without nonPlayer is
        // still treated as a player ragdoll.
        return tag != null && tag.hasUUID("playerId") && !tag.getBoolean("nonPlayer") ? tag.getUUID("playerId") : null;
    }

    private static boolean isMobPart(Object sub) {
        BlockEntity be = RagdollSubLevelCompat.plotBlockEntity(sub);
        // Only an exact class-name match counts, so a subclass of the mob part would not match.
        return be != null && be.getClass().getName().equals(MOB_PART);
    }

    private static boolean resolve() {
        // After the first attempt the cached result is returned without retrying.
        if (state != 0) return state == 1;
        // Both the sub-level compat layer and the ragdoll mod must be present, or the sweep stays
        // off.
        if (!SableCompat.resolve() || !net.neoforged.fml.ModList.get().isLoaded("sable_player_ragdoll")) {
            state = -1; // both mods needed
            return false;
        }
        try {
            Class<?> helperCls = Class.forName("dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper");
            // The public lookup finds only a public static linkedRoot taking and returning UUID.
            // Any mismatch throws and lands in the catch below.
            linkedRoot = MethodHandles.publicLookup().findStatic(helperCls, "linkedRoot",
                    MethodType.methodType(UUID.class, UUID.class));
            state = 1;
        } catch (Throwable t) {
            // Without the limb -> root link live limbs would look orphaned: stay off.
            state = -1;
            CreateTickController.LOGGER.warn("[CTC] ragdoll orphan sweep unavailable (API mismatch): {}", t.toString());
        }
        return state == 1;
    }

    /** Clears the candidates and the timer. */
    public static void reset() {
        // Clearing the candidates means the next sweep starts again from first sightings, and a 0
        // timer lets it run on the next server tick.
        CANDIDATES.clear();
        nextSweepTick = 0;
        // state is kept: the API is not resolved again.
    }
}
