// Stand-in for Create's ItemDrainBlockEntity: an item drain, whose item the mod draws with Flywheel.
package com.simibubi.create.content.fluids.drain;

import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ItemDrainBlockEntity extends SmartBlockEntity {
    protected TransportedItemStack heldItem;
    protected int processingTicks;

    public ItemDrainBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
