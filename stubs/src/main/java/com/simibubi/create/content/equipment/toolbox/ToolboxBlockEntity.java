// Stand-in for Create's ToolboxBlockEntity: a toolbox, tested by the tick gate.
package com.simibubi.create.content.equipment.toolbox;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ToolboxBlockEntity extends SmartBlockEntity {
    public ToolboxBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
