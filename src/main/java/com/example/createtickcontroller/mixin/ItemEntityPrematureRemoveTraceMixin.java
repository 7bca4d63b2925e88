/*
 * Logs a warning with a stack trace when a server-side item entity is removed before it was ever
 * added to a level. Items with a custom entity and removals that happen while the entity is read
 * from save data are ignored. One static timestamp shared by all entities limits output to at most
 * one warning per 30 seconds.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.config.TickControllerConfig;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ItemEntityPrematureRemoveTraceMixin {

    @Unique private static final long LOG_INTERVAL_MS = 30_000L;
    /**
     * Time of the last warning in milliseconds; 0 lets the first qualifying removal log at once.
     */
    @Unique private static long createTickController$lastLog = 0;

    @Inject(method = "remove", at = @At("HEAD"))
    private void createTickController$tracePrematureRemove(Entity.RemovalReason reason, CallbackInfo ci) {
        if (!TickControllerConfig.blockEmptyItemEntities)
            return;

        Entity self = (Entity) (Object) this;
        // Entities already removed are skipped, so a second remove call on the same entity is not
        // reported.
        if (!(self instanceof ItemEntity item) || self.isAddedToLevel() || self.isRemoved())
            return;
        if (self.level() == null || self.level().isClientSide)
            return;
        // items with a custom entity legitimately discard the original one
        if (item.getItem().getItem().hasCustomEntity(item.getItem()))
            return;

        long now = System.currentTimeMillis();
        // The cheap time check runs before the stack walk; the timestamp is set only after the
        // walk passes, so removals during loading do not use up the window.
        if (now - createTickController$lastLog < LOG_INTERVAL_MS)
            return;

        if (createTickController$isLoadingFromSave())
            return;
        createTickController$lastLog = now;

        CreateTickController.LOGGER.warn(
            "ItemEntity {} (stack: {}) removed ({}) before being added to the world at [{} {} {}] - the mod in this stack trace is the culprit:",
            self.getId(), item.getItem(), reason, self.getBlockX(), self.getBlockY(), self.getBlockZ(),
            new Throwable("removed before being added"));
    }

    @Unique
    private static boolean createTickController$isLoadingFromSave() {
        String itemEntity = ItemEntity.class.getName();
        // Only the 10 innermost frames are checked for ItemEntity.readAdditionalSaveData.
        return StackWalker.getInstance().walk(frames -> frames
            .limit(10)
            .anyMatch(f -> f.getMethodName().equals("readAdditionalSaveData")
                && f.getClassName().equals(itemEntity)));
    }
}
