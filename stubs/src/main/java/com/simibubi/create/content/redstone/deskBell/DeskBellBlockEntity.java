// Stand-in for Create's DeskBellBlockEntity: a desk bell, tested by the tick gate.
package com.simibubi.create.content.redstone.deskBell;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class DeskBellBlockEntity extends SmartBlockEntity {
    public DeskBellBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
