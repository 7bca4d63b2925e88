/*
 * Cancels the server's pairing of a player with an entity that is already removed, but only while
 * the blockEmptyItemEntities config flag is on, and reports these skips through a rate-limited
 * log. One static clock, counter and trace flag are shared by every ServerEntity, so a single
 * report covers skips across all entities. The first report carries a stack trace of the call
 * path, and later reports carry only a count. At most one report is written per five-minute
 * window.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips pairing players with entities that have already been removed.
 */
@Mixin(ServerEntity.class)
public abstract class RemovedEntityPairingGuardMixin {

    // rate-limit 5 minutes.
    @Unique
    private static final long LOG_INTERVAL_MS = 5 * 60 * 1000L;
    /**
     * Time of the last report in epoch milliseconds. Starting at zero makes the very first skip
     * log at once, since now minus zero is far above the interval.
     */
    @Unique
    private static long createTickController$lastLog = 0L;
    /**
     * Skips since the last report, including the one that triggers it. Reset to zero after each
     * report, so a window with one skip logs a count of 1.
     */
    @Unique
    private static long createTickController$skippedSinceLog = 0L;
    @Unique
    private static boolean createTickController$tracePrinted = false;

    @Shadow @Final private Entity entity;

    @Inject(method = "addPairing", at = @At("HEAD"), cancellable = true)
    private void createTickController$skipRemovedPairing(ServerPlayer player, CallbackInfo ci) {
        if (!TickControllerConfig.blockEmptyItemEntities) {
            return;
        }

        if (!entity.isRemoved()) {
            return;
        }


        // Cancelling at HEAD means none of addPairing's body runs for this player. The early
        // returns above let pairing of live entities, or any pairing with the flag off, run
        // untouched.
        ci.cancel();
        createTickController$skippedSinceLog++;

        // First occurrence gets the call trace; afterwards a silent per-interval summary.
        long now = System.currentTimeMillis();
        if (now - createTickController$lastLog < LOG_INTERVAL_MS) {
            return;
        }
        createTickController$lastLog = now;
        // The flag flips once per server run, so only the first report ever includes the Throwable
        // trace; every later report takes the info branch.
        if (!createTickController$tracePrinted) {
            createTickController$tracePrinted = true;
            CreateTickController.LOGGER.warn(
                "Skipped pairing removed entity {} with {}. Further skips are counted silently "
                    + "(report every 5 min). Tracker call path:",
                entity,
                player.getGameProfile().getName(),
                new Throwable("removed entity still tracked")
            );
        } else {
            CreateTickController.LOGGER.info(
                "Skipped pairing {} removed entities in the last 5 min (last: {})",
                createTickController$skippedSinceLog, entity);
        }
        createTickController$skippedSinceLog = 0L;
    }
}
