// Stand-in for Create's SignalBlockEntity: a train signal, tested by the tick gate.
package com.simibubi.create.content.trains.signal;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SignalBlockEntity extends SmartBlockEntity {
    public SignalBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
