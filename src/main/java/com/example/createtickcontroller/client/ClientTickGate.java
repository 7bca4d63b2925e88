package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client side distance tick reduction gate for Create smart block entities.
 */
public class ClientTickGate {

    // Camera position + game time, cached once per game tick of the active level.
    private static long cachedGameTime = Long.MIN_VALUE;
    /**
     * The level is compared by identity, so switching levels forces a camera refresh even at the
     * same game time.
     */
    private static Level cachedLevel;
    private static double camX, camY, camZ;

    /** True when this tick should be skipped (deferred) for the given Create BE. */
    public static boolean shouldSkip(BlockEntity be) {
        if (!TickControllerClientConfig.distanceTickReduction) return false;
        // Parked tickers are already delivered at the reduced rate.
        if (ClientTickerParking.tickingParked) return false;
        // Only Create smart block entities are gated.
        if (!(be instanceof SmartBlockEntity sbe)) return false;

        Level level = be.getLevel();
        if (level == null) return false;
        long now = level.getGameTime();
        // The camera is read at most once per game tick. All block entities in that tick share one
        // camera position, even if the camera moves during the tick.
        if (level != cachedLevel || now != cachedGameTime) {
            // A failed refresh leaves the cache untouched. Calls from a non-active level therefore
            // repeat the camera check every time.
            if (!refreshCache(level, now)) return false;   // not the active client level -> full rate
        }

        BlockPos pos = be.getBlockPos();
        // The +0.5 offsets measure to the block centre. Distances stay squared to avoid a sqrt, so
        // the config thresholds are squared values.
        double dx = camX - (pos.getX() + 0.5);
        double dy = camY - (pos.getY() + 0.5);
        double dz = camZ - (pos.getZ() + 0.5);
        double distSq = dx * dx + dy * dy + dz * dz;

        if (distSq <= TickControllerClientConfig.fullRateDistanceSq) return false;

        // Beyond full rate distance: virtual and excluded BEs still tick at full rate.
        if (sbe.isVirtual()) return false;
        if (CullingExclusions.isExcluded(be.getClass())) return false;

        if (SableClientCompat.isInSubLevel(level, pos, now)) {
            if (!TickControllerClientConfig.sableTickReduction) return false;
            // Sable sub-levels use their projected distance; a negative value means unknown -> full rate.
            double trueDistSq = SableClientCompat.projectedDistSq(level, pos, camX, camY, camZ);
            if (trueDistSq < 0.0) return false;
            if (trueDistSq <= TickControllerClientConfig.sableFullRateDistanceSq) return false;
            distSq = trueDistSq;                       // bucket the whole ship by projected distance
        }

        // Fixed per position phase from a Fibonacci hash, so distant BEs don't all tick on the same game tick.
        // A non-negative mask stands in for the modulo.
        long t = now + ((pos.asLong() * -7046029254386353131L) >>> 32);
        int divisor, mask;
        if (distSq <= TickControllerClientConfig.reducedRateDistanceSq) {
            divisor = TickControllerClientConfig.midDivisor;
            mask = TickControllerClientConfig.midDivisorMask;
        } else {
            divisor = TickControllerClientConfig.farDivisor;
            mask = TickControllerClientConfig.farDivisorMask;
        }
        // The mask path only matches t % divisor when mask == divisor - 1. For example, with
        // divisor 4 and mask 3, t=12 gives 0 (tick) and t=13 gives 1 (skip).
        long rem = mask >= 0 ? (t & mask) : (t % divisor);
        // Only one game tick in every divisor runs; every other tick returns true and is skipped.
        return rem != 0;
    }

    private static boolean refreshCache(Level level, long now) {
        if (validateCamera(level)) {
            cachedLevel = level; cachedGameTime = now; return true;
        }
        return false;
    }

    /** Caches the camera position. Returns false when the level is not the active client level. */
    private static boolean validateCamera(Level level) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) return false;             // never throttle a level we aren't rendering
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        camX = cam.x; camY = cam.y; camZ = cam.z;
        return true;
    }
}
