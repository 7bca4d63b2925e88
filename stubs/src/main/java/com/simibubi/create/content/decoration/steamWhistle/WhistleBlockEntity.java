// Stand-in for Create's WhistleBlockEntity: a steam whistle, tested by the tick gate.
package com.simibubi.create.content.decoration.steamWhistle;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WhistleBlockEntity extends SmartBlockEntity {
    public WhistleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
