package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps an entity that was removed by an {@code EntityJoinLevelEvent}
 * listener out of the entity manager: {@code addEntity} returns false before
 * {@code addEntityWithoutEvent} is reached.
 */
@Mixin(PersistentEntitySectionManager.class)
public abstract class RemovedEntityJoinGuardMixin<T extends EntityAccess> {
    /** Minimum gap between warnings; drops in between are counted and
     *  reported with the next warning. */
    @Unique
    private static final long LOG_INTERVAL_MS = 30_000L;
    /**
     * Static, so the rate limit and the drop count are shared by every entity manager instance.
     * They are plain fields with no synchronization.
     */
    @Unique
    private static long createTickController$lastLog = 0L;
    @Unique
    private static long createTickController$droppedSinceLog = 0L;

    /**
     * Runs just before addEntityWithoutEvent is called, and only when blockEmptyItemEntities is
     * on. Setting the return value makes addEntity return false without adding.
     */
    @Inject(method = "addEntity(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/entity/PersistentEntitySectionManager;addEntityWithoutEvent(Lnet/minecraft/world/level/entity/EntityAccess;Z)Z"),
            cancellable = true)
    private void createTickController$dropRemovedOnJoin(T access, boolean loaded,
                                                        CallbackInfoReturnable<Boolean> cir) {
        if (!TickControllerConfig.blockEmptyItemEntities) return;
        // Non-entities and entities that are not removed pass through untouched.
        if (!(access instanceof Entity entity) || !entity.isRemoved()) return;
        // Set before any logging, so every path below still rejects the entity.
        cir.setReturnValue(false);

        // A loaded item entity with an empty stack is logged on its own and
        // not counted as a listener drop.
        if (loaded && entity instanceof ItemEntity item && item.getItem().isEmpty()) {
            CreateTickController.LOGGER.info(
                    "Deleted an item entity with an empty/invalid stack from the save at [{} {} {}] (corrupt item data, vanilla discards it on load - harmless)",
                    entity.getBlockX(), entity.getBlockY(), entity.getBlockZ());
            return;
        }

        // Counted before the rate check, so drops inside the interval are reported with the next
        // warning.
        long dropped = ++createTickController$droppedSinceLog;

        long now = System.currentTimeMillis();
        // A warning logged at 0 ms suppresses further warnings until 30 000 ms. The first drop at
        // or after that logs with the count gathered since.
        if (now - createTickController$lastLog < LOG_INTERVAL_MS) return;
        createTickController$lastLog = now;

        CreateTickController.LOGGER.warn(
                "Entity {} was removed by an EntityJoinLevelEvent listener before entering the world at [{} {} {}] - not added ({} dropped since last report). See the 'removed before being added' trace above for the listener.",
                entity, entity.getBlockX(), entity.getBlockY(), entity.getBlockZ(), dropped);
        // The count resets only after a warning has been logged.
        createTickController$droppedSinceLog = 0L;
    }
}
