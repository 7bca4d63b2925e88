package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.simibubi.create.content.logistics.packager.PackagerBlock;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Neighbour-update trigger for the packager stock lane: when a packager block receives a neighbour update on the
 * server, its block entity is asked to materialize its stock if it is a pending consumer.
 */
@Mixin(value = PackagerBlock.class, remap = false)
public abstract class PackagerBlockStockFlushMixin {

    /** Server side only; the packager block entity decides itself whether anything needs materializing. */
    @Inject(method = "neighborChanged", at = @At("HEAD"))
    private void createTickController$flushOnNeighbour(BlockState state, Level level, BlockPos pos, Block block,
                                                      BlockPos fromPos, boolean isMoving, CallbackInfo ci) {
        // Client-side copies never materialize stock; the work belongs to the server level only.
        if (level.isClientSide()) {
            return;
        }
        // The pattern match skips positions with no block entity or one of another type. The cast
        // needs the Target interface to be mixed into PackagerBlockEntity, or it throws.
        if (level.getBlockEntity(pos) instanceof PackagerBlockEntity be) {
            ((PackagerStockCoalesce.Target) be).createTickController$materializeIfConsumer();
        }
    }
}
