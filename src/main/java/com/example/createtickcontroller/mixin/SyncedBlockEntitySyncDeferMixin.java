/*
 * Gates server-side sendData by a per-position schedule. The block position, packed to a long,
 * decides whether this is the entity's due tick; off-schedule calls are queued and cancelled, to
 * be sent later by the server tick.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server-side {@code sendData} under the sync divisor: a block entity whose slot is not due this
 * tick is queued, and {@link TickControllerManager#serverTick()} sends it at the end of its due
 * tick. The flush only calls {@code sendData} for entries that {@code shouldSync} passes on that
 * same tick, so its call goes through here and is never queued again while the queue is iterated.
 */
@Mixin(value = SyncedBlockEntity.class, remap = false)
public abstract class SyncedBlockEntitySyncDeferMixin {

    @Inject(method = "sendData", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$deferSync(CallbackInfo ci) {
        SyncedBlockEntity be = (SyncedBlockEntity) (Object) this;
        Level level = be.getLevel();
        // A block entity with no level, or one on the client, always sends immediately, because
        // only the server tick flushes the queue.
        if (level == null || level.isClientSide()) return;
        if (!TickControllerManager.shouldSync(be.getBlockPos().asLong())) {
            // The entity is queued before the call is cancelled, so its update is delayed, not
            // dropped.
            TickControllerManager.queuePendingSync(be);
            ci.cancel();
        }
    }
}
