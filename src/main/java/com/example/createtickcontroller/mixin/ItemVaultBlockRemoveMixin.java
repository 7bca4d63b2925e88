/*
 * Hooks vault block removal on the server so that PackagerStockCoalesce hears about it while the
 * vault's block entity can still be looked up.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.simibubi.create.content.logistics.vault.ItemVaultBlock;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before a vault block is removed on the server, tells PackagerStockCoalesce which vault
 * controller is about to lose a part.
 */
@Mixin(value = ItemVaultBlock.class, remap = false)
public abstract class ItemVaultBlockRemoveMixin {

    /**
     * Injected at HEAD so the block entity at pos is still there to read the controller from.
     */
    @Inject(method = "onRemove", at = @At("HEAD"), require = 0)
    private void createTickController$beforeRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean isMoving, final CallbackInfo ci) {
        if (level.isClientSide())
            return;
        // No vault block entity at the position means there is nothing to report.
        if (!(level.getBlockEntity(pos) instanceof ItemVaultBlockEntity vault))
            return;
        PackagerStockCoalesce.beforeVaultLoss(level, vault.getController());
    }
}
