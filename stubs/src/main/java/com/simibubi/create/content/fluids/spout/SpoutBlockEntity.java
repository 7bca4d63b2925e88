// Stand-in for Create's SpoutBlockEntity: a spout and its pouring countdown.
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * No tick here lowers this count, as Create's spout does while pouring.
 */
public class SpoutBlockEntity extends SmartBlockEntity {
    public int processingTicks;

    public SpoutBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
