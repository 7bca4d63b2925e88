package com.example.createtickcontroller.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Void rescue for Sable Player Ragdoll assemblies.
 *
 * Two handlers, both run from the server tick:
 *
 *  - {@link #checkLevel}: walks the ragdoll sub-levels, remembers each one's first position above
 *    the world bottom (= the "fall point") and whether terrain lies below it, and handles ragdolls
 *    that fell well below the world (player ragdolls are expired / rescued, mob parts despawned or
 *    removed). Also records each ragdoll's player for the grace watch.
 *  - {@link #checkReleasedPlayers}: post-ragdoll grace watch. If a player who was on a ragdoll no
 *    longer has a {@code RagdollSeatEntity} as vehicle and sinks below the world while there is
 *    terrain under him, TP him back to his recorded anchor with zero velocity.
 *
 * Reflective + fail-soft: if Sable, Sable Player Ragdoll or their API are missing everything
 * degrades to a no-op.
 */
public final class RagdollVoidRescue {

    private static final Logger LOGGER = LoggerFactory.getLogger("CreateTickController/RagdollVoidRescue");

    /** Scan cadence in ticks. */
    private static final int CHECK_INTERVAL_TICKS = 5;
    // TRIGGER: ragdolls are only handled once they are this far below the world bottom.
    private static final int TRIGGER_BELOW_MIN_Y = 8;
    // SAFE: positions at least this far above the world bottom count as anchors.
    private static final int SAFE_ABOVE_MIN_Y = 1;

    /** 0 = not tried, 1 = ready, -1 = disabled (Sable absent / API mismatch). */
    private static int state = 0;

    private static MethodHandle getContainer;        // static getContainer(ServerLevel) -> ServerSubLevelContainer
    private static MethodHandle getAllSubLevels;     // ()List<SubLevel>
    private static MethodHandle removeSubLevel;      // (SubLevel, SubLevelRemovalReason)
    private static MethodHandle getUniqueId;         // ()UUID
    private static MethodHandle isRemoved;           // ()boolean
    private static MethodHandle getUserDataTag;      // () -> CompoundTag (ServerSubLevel#getUserDataTag)
    private static java.lang.reflect.Method logicalPose;  // SubLevel#logicalPose() -> pose
    private static MethodHandle expireImmediate;     // RagdollExpireHelper.expireImmediate(physics, level, SubLevel, reason, spawnParts) -> void
    private static MethodHandle physicsSystemGet;    // SubLevelPhysicsSystem.get(Level) -> system
    private static MethodHandle mobDespawn;          // MobRagdollAssembly.despawn(ServerLevel, LivingEntity) -> void
    private static MethodHandle linkedRoot;          // RagdollAssemblyHelper.linkedRoot(UUID) -> UUID (mob limbs -> root)
    private static MethodHandle getSubLevelById;     // SubLevelContainer.getSubLevel(UUID) -> SubLevel
    private static Object removedReason;             // SubLevelRemovalReason.REMOVED (enum constant)
    private static java.lang.reflect.Method posePosition; // pose#position(), resolved lazily from the pose's runtime class

    /** First position above ground per ragdoll sub-level (key = sub-level id). */
    private static final java.util.Map<java.util.UUID, Vec3> ANCHORS = new java.util.HashMap<>();
    /** Whether the ragdoll was over terrain while it was above ground (key = sub-level id). */
    private static final java.util.Map<java.util.UUID, Boolean> OVER_TERRAIN = new java.util.HashMap<>();
    private static long nextCheckTick = 0;
    private static long nextPruneTick = 0;

    // Post-ragdoll grace watch: a player seen on a ragdoll is watched for a while; if he goes
    // below the world without riding the RagdollSeatEntity anymore and there is terrain under
    // him, we TP him back up to his anchor.
    private static final int GRACE_TICKS = 300; // 15s

    private record PlayerWatch(Vec3 anchor, net.minecraft.resources.ResourceKey<Level> dim, long expiresAt) {}

    private static final java.util.Map<java.util.UUID, PlayerWatch> PLAYER_GRACE = new java.util.HashMap<>();
    private static final int RESCUE_COOLDOWN_TICKS = 100; // 5s anti-oscillation
    private static final java.util.Map<java.util.UUID, Long> LAST_RESCUE = new java.util.HashMap<>();

    // CTC does not depend on Sable Player Ragdoll at compile time: match the seat entity by name.
    private static final String RAGDOLL_SEAT = "dev.leo.sableplayerragdoll.entity.RagdollSeatEntity";

    private RagdollVoidRescue() {}

    public static void serverTick(MinecraftServer server) {
        if (!com.example.createtickcontroller.config.TickControllerConfig.ragdollVoidRescue) return;
        long tick = server.getTickCount();
        // The cadence check runs before resolve(), so the reflective lookup is only attempted once
        // the rescue is enabled and a scan tick is due.
        if (tick < nextCheckTick) return;
        nextCheckTick = tick + CHECK_INTERVAL_TICKS;
        if (!resolve()) return;
        boolean prune = tick >= nextPruneTick;
        if (prune) {
            // A prune runs every 600 ticks. SEEN_THIS_PRUNE is cleared here and refilled by the
            // walk on this same tick, so the retainAll calls below keep only ragdolls seen in this
            // walk.
            nextPruneTick = tick + 600;
            SEEN_THIS_PRUNE.clear();
        }
        try {
            for (ServerLevel level : server.getAllLevels()) {
                checkLevel(level);
            }
            checkReleasedPlayers(server, tick);
            if (prune) {
                // Rescue timestamps older than 6000 ticks are dropped, which is far past the
                // 100-tick cooldown, so no active cooldown is cut short.
                LAST_RESCUE.values().removeIf(t -> tick - t > 6000);
                // Purge ANCHORS/OVER_TERRAIN of gone assemblies. Without it, entries of ragdolls
                // that vanished would leak forever (the LAST_RESCUE prune above purges on a time
                // basis; these maps have nothing at all).
                // checkLevel records the WHOLE live set of ragdolls it walks in
                // SEEN_THIS_PRUNE - same walk, no extra scan - so everything else is stale.
                ANCHORS.keySet().retainAll(SEEN_THIS_PRUNE);
                OVER_TERRAIN.keySet().retainAll(SEEN_THIS_PRUNE);
            }
        } catch (Throwable t) {
            // Fail-soft: never throw into the server tick.
            state = -1;
            LOGGER.warn("[CTC] ragdoll void rescue disabled (API mismatch): {}", t.toString());
        }
    }

    /** Every ragdoll sub-level truly present in the level this prune cycle (filled by checkLevel). */
    private static final java.util.Set<java.util.UUID> SEEN_THIS_PRUNE = new java.util.HashSet<>();

    private static void checkLevel(ServerLevel level) throws Throwable {
        if (com.example.createtickcontroller.config.TickControllerConfig.ragdollVoidRescueExcludedDimensions
                .contains(level.dimension().location().toString())) return;
        Object container = getContainer.invoke(level);
        if (container == null) return;
        @SuppressWarnings("unchecked")
        List<Object> subLevels = (List<Object>) getAllSubLevels.invoke(container);
        // The list is copied because removeSubLevel below can change the container's list while
        // the loop is still walking it.
        for (Object subLevel : new java.util.ArrayList<>(subLevels)) { // copy: we will removeSubLevel
            if ((boolean) isRemoved.invoke(subLevel)) continue;
            if (!RagdollSubLevelCompat.isRagdollSubLevel(subLevel)) continue;

            Object pose = logicalPose.invoke(subLevel);
            if (pose == null) continue;
            // This is resolved from the first pose seen and cached for later scans; reset() clears
            // it so it is resolved again.
            if (posePosition == null) {
                posePosition = pose.getClass().getMethod("position");
                posePosition.setAccessible(true);
            }
            org.joml.Vector3dc pos = (org.joml.Vector3dc) posePosition.invoke(pose);
            java.util.UUID id = (java.util.UUID) getUniqueId.invoke(subLevel);
            // The id is recorded before the height checks, so ragdolls already below the world
            // still count as live for the prune.
            SEEN_THIS_PRUNE.add(id);
            double y = pos.y();
            // Owner of the ragdoll: player ragdolls carry a "playerId" tag (not set or flagged
            // "nonPlayer"=true otherwise) -> the player-vs-mob discriminator.
            net.minecraft.nbt.CompoundTag userTag = (net.minecraft.nbt.CompoundTag) getUserDataTag.invoke(subLevel);
            // This is a player ragdoll only when the tag holds a "playerId" UUID and "nonPlayer"
            // is not true. A missing "nonPlayer" key reads as false.
            java.util.UUID playerId = (userTag != null && userTag.hasUUID("playerId") && !userTag.getBoolean("nonPlayer"))
                    ? userTag.getUUID("playerId") : null;
            // Above ground: keep the first position (fall point) and whether terrain lies below it.
            if (y >= level.getMinBuildHeight() + SAFE_ABOVE_MIN_Y) {
                // putIfAbsent keeps the first above-ground position as the anchor. OVER_TERRAIN
                // below is overwritten on every scan, so it reflects the latest above-ground
                // position.
                ANCHORS.putIfAbsent(id, new Vec3(pos.x(), pos.y(), pos.z()));
                // Only x and z matter for the heightmap lookup; the y of 0 is ignored.
                net.minecraft.core.BlockPos top = level.getHeightmapPos(
                        net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                        net.minecraft.core.BlockPos.containing(pos.x(), 0, pos.z()));
                // Terrain counts only when the column top is strictly above minY + 1. With a
                // bottom of -64, a top at -63 means open void.
                OVER_TERRAIN.put(id, top.getY() > level.getMinBuildHeight() + SAFE_ABOVE_MIN_Y);
            }
            if (playerId != null) {
                // Refresh the post-ragdoll grace watch of the owner on every scan.
                Vec3 a = ANCHORS.getOrDefault(id, new Vec3(pos.x(), Math.max(pos.y(), level.getMinBuildHeight() + 1), pos.z()));
                // The watch expires GRACE_TICKS after the last scan that still saw this ragdoll.
                // The scan that handles it below the world also refreshes it.
                PLAYER_GRACE.put(playerId, new PlayerWatch(a, level.dimension(), level.getServer().getTickCount() + GRACE_TICKS));
            }
            // Only act once the ragdoll is well below the world bottom.
            if (y >= level.getMinBuildHeight() + SAFE_ABOVE_MIN_Y) continue;
            // Between minY - 8 and minY + 1 nothing happens. With a bottom of -64, a ragdoll at
            // -70 is left alone and one at -73 is handled.
            if (y >= level.getMinBuildHeight() - TRIGGER_BELOW_MIN_Y) continue;
            if (playerId != null) {
                // Player ragdoll: rescue only if it fell over terrain, otherwise let it fall.
                if (OVER_TERRAIN.getOrDefault(id, true)) {
                    rescuePlayer(level, subLevel, id, playerId, pos);
                } else {
                    LOGGER.info("[CTC] ragdoll of {} fell into open void (no terrain above) - letting it fall", playerId);
                }
            } else {
                // Limb or mob ragdoll: rescue the owner through the assembly root, else despawn
                // the mob, else remove the sub-level itself.
                if (!rescueViaRoot(level, container, id, pos) && !rescueMob(level, subLevel)) {
                    removeSubLevel.invoke(container, subLevel, removedReason);
                    LOGGER.info("[CTC] removed ragdoll limb {} fallen below the world in {}", id, level.dimension().location());
                }
            }
            ANCHORS.remove(id);
            OVER_TERRAIN.remove(id, true);
        }
    }

    /**
     * Ends a player ragdoll that fell below the world via {@code RagdollExpireHelper.expireImmediate}.
     * If the player no longer rides a ragdoll seat, the leftover torso is removed and the player is
     * left alone; otherwise he is teleported back to the ragdoll's anchor (or the terrain top / the
     * world spawn when no anchor is known), subject to a cooldown.
     */
    private static void rescuePlayer(ServerLevel level, Object torso, java.util.UUID torsoId,
                                     java.util.UUID playerId, org.joml.Vector3dc pos) throws Throwable {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        // The seat is matched by class name because the ragdoll mod is not a compile-time
        // dependency.
        boolean riding = player != null && player.getVehicle() != null
                && player.getVehicle().getClass().getName().equals(RAGDOLL_SEAT);
        // The torso is expired in both branches, with spawnParts false. If no physics system is
        // returned, that step is skipped and only the removal below applies.
        Object physics = physicsSystemGet.invoke(level);
        if (physics != null) {
            expireImmediate.invoke(physics, level, torso, "fell below the world (CTC void rescue)", false);
        }
        if (!riding) {
            // Ghost torso: remove it if it is still there, do not teleport the player.
            if (!(boolean) isRemoved.invoke(torso)) {
                Object container = getContainer.invoke(level);
                if (container != null) {
                    removeSubLevel.invoke(container, torso, removedReason);
                }
            }
            LOGGER.info("[CTC] removed ghost ragdoll torso {} of {} below the world in {} (player not on a ragdoll, not teleported)",
                    torsoId, player != null ? player.getGameProfile().getName() : playerId,
                    level.dimension().location());
            return;
        }
        // Cooldown: anti-oscillation.
        long now = level.getServer().getTickCount();
        Long last = LAST_RESCUE.get(playerId);
        if (last != null && now - last < RESCUE_COOLDOWN_TICKS) return;
        LAST_RESCUE.put(playerId, now);
        Vec3 safe = ANCHORS.get(torsoId);
        // Without an anchor, the player goes to the block above the column top, or to the world
        // spawn when the column has no terrain.
        if (safe == null) {
            net.minecraft.core.BlockPos top = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                    net.minecraft.core.BlockPos.containing(pos.x(), 0, pos.z()));
            safe = top.getY() > level.getMinBuildHeight() + SAFE_ABOVE_MIN_Y
                    ? Vec3.atBottomCenterOf(top.above())
                    : Vec3.atBottomCenterOf(level.getSharedSpawnPos());
        }
        // The player is non-null here because riding requires it. The extra 1.0 puts him one block
        // above the anchor.
        player.teleportTo(level, safe.x, safe.y + 1.0, safe.z, player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO); // clear any ragdoll fall speed
        // Resetting the fall distance avoids fall damage from the distance built up in the void.
        player.fallDistance = 0.0F;
        LOGGER.info("[CTC] void rescue: {} pulled back to {} {} {} in {}",
                player.getGameProfile().getName(), (int) safe.x, (int) safe.y, (int) safe.z,
                level.dimension().location());
    }

    /**
     * Post-ragdoll void catch: for {@link #GRACE_TICKS} ticks after a ragdoll, if the player no
     * longer rides the RagdollSeatEntity AND sinks below the world over terrain, we TP him back to
     * his last anchor. Player-targeted -> the grace is keyed by player UUID.
     */
    private static void checkReleasedPlayers(MinecraftServer server, long tick) {
        if (PLAYER_GRACE.isEmpty()) return;
        java.util.Iterator<java.util.Map.Entry<java.util.UUID, PlayerWatch>> it = PLAYER_GRACE.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<java.util.UUID, PlayerWatch> e = it.next();
            // Expiry is checked first, so watches of offline players still run out.
            if (tick > e.getValue().expiresAt()) { it.remove(); continue; }
            ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
            if (player == null) continue; // offline: keep the watch until it expires
            // Still on his ragdoll (seat entity as vehicle) -> handled by checkLevel, leave him.
            if (player.getVehicle() != null && player.getVehicle().getClass().getName().equals(RAGDOLL_SEAT)) continue;
            ServerLevel level = server.getLevel(e.getValue().dim());
            // A dimension change or an excluded dimension ends the watch instead of skipping it.
            if (level == null || player.level() != level
                    || com.example.createtickcontroller.config.TickControllerConfig.ragdollVoidRescueExcludedDimensions
                    .contains(level.dimension().location().toString())) { it.remove(); continue; }
            // Released players trigger sooner than ragdolls do. With a bottom of -64, that happens
            // below y = -66.
            if (player.getY() >= level.getMinBuildHeight() - 2) continue; // not in the void yet
            // The terrain check uses the player's current column, not the anchor's.
            net.minecraft.core.BlockPos top = level.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, player.blockPosition());
            if (top.getY() <= level.getMinBuildHeight() + SAFE_ABOVE_MIN_Y) {
                // Open void under him: do NOTHING, drop the watch and let him fall.
                it.remove();
                continue;
            }
            // One rescue per cooldown window.
            java.util.UUID key = e.getKey();
            Long last = LAST_RESCUE.get(key);
            // Inside the cooldown the watch is kept, so the rescue is retried on a later scan
            // until the watch expires.
            if (last != null && tick - last < RESCUE_COOLDOWN_TICKS) continue;
            LAST_RESCUE.put(key, tick);
            Vec3 safe = e.getValue().anchor();
            player.teleportTo(level, safe.x, safe.y + 1.0, safe.z, player.getYRot(), player.getXRot());
            player.setDeltaMovement(Vec3.ZERO); // clear any ragdoll fall speed
            player.fallDistance = 0.0F;
            // checkLevel puts the watch back on its next scan if the ragdoll still exists.
            it.remove(); // rescued: stop the watch
            LOGGER.info("[CTC] post-ragdoll void rescue: {} released below the world, pulled back to {} {} {} in {}",
                    player.getGameProfile().getName(), (int) safe.x, (int) safe.y, (int) safe.z,
                    level.dimension().location());
        }
    }

    /**
     * Rescues the owner of a ragdoll limb that fell below the world, via the assembly root
     * ({@code RagdollAssemblyHelper.linkedRoot}).
     *
     * @return true if the limb belongs to a live player-owned root (handled here), false otherwise.
     */
    private static boolean rescueViaRoot(ServerLevel level, Object container,
                                         java.util.UUID memberId, org.joml.Vector3dc pos) throws Throwable {
        java.util.UUID root = (java.util.UUID) linkedRoot.invoke(memberId);
        // A null or self root means the sub-level is not a limb of another assembly.
        if (root == null || root.equals(memberId)) return false; // not a member / standalone
        Object rootSub = getSubLevelById.invoke(container, root);
        if (rootSub == null || (boolean) isRemoved.invoke(rootSub)) return false;
        net.minecraft.nbt.CompoundTag t = (net.minecraft.nbt.CompoundTag) getUserDataTag.invoke(rootSub);
        java.util.UUID playerId = (t != null && t.hasUUID("playerId") && !t.getBoolean("nonPlayer"))
                ? t.getUUID("playerId") : null;
        if (playerId == null) return false; // not a player root: left to the mob handling
        // This returns true even when the root is left to fall into open void, so the caller
        // neither despawns nor removes the limb. The root's anchor is dropped in both cases; an
        // open-void flag is kept.
        if (OVER_TERRAIN.getOrDefault(root, true)) {
            rescuePlayer(level, rootSub, root, playerId, pos);
        }
        ANCHORS.remove(root);
        OVER_TERRAIN.remove(root, true);
        return true;
    }

    /**
     * Despawns the mob behind a mob ragdoll part fallen under the world through
     * {@code MobRagdollAssembly}. The part block entity holds the source entity id.
     *
     * @return true if the part was identified as mob ragdoll and despawned; false (nothing
     *         touched) otherwise.
     */
    private static boolean rescueMob(ServerLevel level, Object subLevel) throws Throwable {
        net.minecraft.core.BlockPos plot = RagdollSubLevelCompat.plotCenterBlock(subLevel);
        net.minecraft.world.level.Level rl = RagdollSubLevelCompat.level(subLevel);
        if (plot == null || rl == null) return false;
        net.minecraft.world.level.block.entity.BlockEntity be = rl.getBlockEntity(plot);
        // The part is matched by class name, for the same compile-independence reason as
        // RAGDOLL_SEAT.
        if (be == null || !be.getClass().getName().equals("dev.leo.sableplayerragdoll.mob.block.entity.MobRagdollPartBlockEntity")) {
            return false; // not a mob ragdoll part
        }
        Object sourceId = be.getClass().getMethod("sourceEntityId").invoke(be);
        if (!(sourceId instanceof java.util.UUID src)) return false;
        // Only a loaded LivingEntity can be despawned. Otherwise this returns false and the caller
        // removes the sub-level.
        if (!(level.getEntity(src) instanceof net.minecraft.world.entity.LivingEntity living)) return false;
        mobDespawn.invoke(level, living);
        LOGGER.info("[CTC] void rescue: mob ragdoll of {} despawned below the world in {}",
                living.getType().builtInRegistryHolder().key().location(), level.dimension().location());
        return true;
    }

    // --- Reflective resolution ------------------------------------------------------------

    private static boolean resolve() {
        // The outcome is sticky: after the first attempt, this only reports ready or disabled.
        if (state != 0) return state == 1;
        if (!net.neoforged.fml.ModList.get().isLoaded("sable")
                || !net.neoforged.fml.ModList.get().isLoaded("sable_player_ragdoll")) {
            state = -1; // both mods needed
            return false;
        }
        try {
            // A public lookup only finds public members, so non-public API members end in the
            // disabled state.
            MethodHandles.Lookup l = MethodHandles.publicLookup();
            Class<?> containerCls = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Class<?> serverContainerCls = Class.forName("dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer");
            Class<?> subLevelCls = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            Class<?> serverSubLevelCls = Class.forName("dev.ryanhcode.sable.sublevel.ServerSubLevel");
            Class<?> reasonCls = Class.forName("dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason");
            Class<?> physicsCls = Class.forName("dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem");
            getContainer = l.findStatic(containerCls, "getContainer",
                    MethodType.methodType(serverContainerCls, ServerLevel.class));
            getAllSubLevels = l.findVirtual(containerCls, "getAllSubLevels",
                    MethodType.methodType(List.class));
            removeSubLevel = l.findVirtual(containerCls, "removeSubLevel",
                    MethodType.methodType(void.class, subLevelCls, reasonCls));
            getUniqueId = l.findVirtual(subLevelCls, "getUniqueId", MethodType.methodType(java.util.UUID.class));
            isRemoved = l.findVirtual(subLevelCls, "isRemoved", MethodType.methodType(boolean.class));
            getUserDataTag = l.findVirtual(serverSubLevelCls, "getUserDataTag",
                    MethodType.methodType(net.minecraft.nbt.CompoundTag.class));
            // NON-static on SubLevel.
            logicalPose = subLevelCls.getMethod("logicalPose");
            logicalPose.setAccessible(true);
            // SubLevelPhysicsSystem.get(Level) -> system.
            physicsSystemGet = l.findStatic(physicsCls, "get",
                    MethodType.methodType(physicsCls, net.minecraft.world.level.Level.class));
            // A raw Class cast is used because the enum type is only known at runtime.
            @SuppressWarnings("unchecked")
            Object removed = Enum.valueOf((Class) reasonCls, "REMOVED");
            removedReason = removed;
            // RagdollExpireHelper.expireImmediate (Sable Player Ragdoll).
            Class<?> expireHelperCls = Class.forName("dev.leo.sableplayerragdoll.physics.RagdollExpireHelper");
            // The SubLevel argument must be a ServerSubLevel at call time, or invoke fails and the
            // whole rescue is disabled by the catch in serverTick.
            expireImmediate = l.findStatic(expireHelperCls, "expireImmediate",
                    MethodType.methodType(void.class, physicsCls, ServerLevel.class,
                            serverSubLevelCls, String.class, boolean.class));
            // MobRagdollAssembly.despawn(ServerLevel, LivingEntity) (Sable Player Ragdoll).
            Class<?> mobAssemblyCls = Class.forName("dev.leo.sableplayerragdoll.mob.MobRagdollAssembly");
            mobDespawn = l.findStatic(mobAssemblyCls, "despawn",
                    MethodType.methodType(void.class, ServerLevel.class,
                            net.minecraft.world.entity.LivingEntity.class));
            // RagdollAssemblyHelper.linkedRoot(UUID) -> UUID : mob limbs -> root (shared loader).
            Class<?> helperCls = expireHelperCls.getClassLoader()
                    .loadClass("dev.leo.sableplayerragdoll.physics.RagdollAssemblyHelper");
            linkedRoot = l.findStatic(helperCls, "linkedRoot",
                    MethodType.methodType(java.util.UUID.class, java.util.UUID.class));
            getSubLevelById = l.findVirtual(containerCls, "getSubLevel",
                    MethodType.methodType(subLevelCls, java.util.UUID.class));
            state = 1;
            LOGGER.info("[CTC] ragdoll void rescue armed");
        } catch (Throwable t) {
            state = -1;
            LOGGER.warn("[CTC] ragdoll void rescue unavailable (API mismatch): {}", t.toString());
        }
        return state == 1;
    }

    /** Clears all tracked ragdoll and player state. */
    public static void reset() {
        ANCHORS.clear();
        OVER_TERRAIN.clear();
        PLAYER_GRACE.clear();
        LAST_RESCUE.clear();
        SEEN_THIS_PRUNE.clear();
        nextCheckTick = 0;
        nextPruneTick = 0;
        posePosition = null;
        // state is kept: the API is not resolved again.
    }
}
