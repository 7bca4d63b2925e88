// Stand-in for Create's TrackObserverBlockEntity: a train observer, tested by the tick gate.
package com.simibubi.create.content.trains.observer;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TrackObserverBlockEntity extends SmartBlockEntity {
    public TrackObserverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
