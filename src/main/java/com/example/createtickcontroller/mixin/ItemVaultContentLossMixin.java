/*
 * Runs a shared pre-change hook at the start of five ItemVaultBlockEntity methods, so
 * PackagerStockCoalesce.beforeVaultLoss sees the vault's level and controller before the original
 * body runs. Every hook is require = 0, so a target method that is not found is skipped instead of
 * failing mixin application. The read hook reports only loads where clientPacket is false.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link PackagerStockCoalesce} before an item vault's contents may be cleared, reloaded on
 * the server or regrouped under another controller.
 */
@Mixin(value = ItemVaultBlockEntity.class, remap = false)
public abstract class ItemVaultContentLossMixin {

    /**
     * All five hooks go through this helper, so each entry point reports the same pair: the level
     * and the controller position as it stands before the target method changes it.
     */
    @Unique
    private void createTickController$beforeLoss() {
        ItemVaultBlockEntity self = (ItemVaultBlockEntity)(Object)this;
        // Returns early while the vault has no level, because beforeVaultLoss needs one.
        if (self.getLevel() == null) return;
        // This is read at HEAD, so setController and removeController report the old controller,
        // not the one being set or removed.
        BlockPos controller = self.getController();
        PackagerStockCoalesce.beforeVaultLoss(
            self.getLevel(), controller
        );
    }

    @Inject(method = "clearContent", at = @At("HEAD"), require = 0)
    private void createTickController$beforeClear(CallbackInfo ci) {
        createTickController$beforeLoss();
    }

    @Inject(
        method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
        at = @At("HEAD"),
        require = 0
    )
    private void createTickController$beforeRead(
        CompoundTag tag,
        HolderLookup.Provider registries,
        boolean clientPacket,
        CallbackInfo ci
    ) {
        // Reads with clientPacket true are skipped, so only loads where that flag is false are
        // reported.
        if (!clientPacket) createTickController$beforeLoss();
    }

    @Inject(method = "setController", at = @At("HEAD"), require = 0)
    private void createTickController$beforeSetController(BlockPos controller, CallbackInfo ci) {
        createTickController$beforeLoss();
    }

    @Inject(method = "removeController", at = @At("HEAD"), require = 0)
    private void createTickController$beforeRemoveController(boolean keepContents, CallbackInfo ci) {
        createTickController$beforeLoss();
    }

    @Inject(method = "notifyMultiUpdated", at = @At("HEAD"), require = 0)
    private void createTickController$beforeMultiUpdated(CallbackInfo ci) {
        createTickController$beforeLoss();
    }
}
