// Stand-in for Create's PlacardBlockEntity: a placard, tested by the tick gate.
package com.simibubi.create.content.decoration.placard;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PlacardBlockEntity extends SmartBlockEntity {
    public PlacardBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
