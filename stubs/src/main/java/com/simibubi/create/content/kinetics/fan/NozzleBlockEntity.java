// Stand-in for Create's NozzleBlockEntity: a fan nozzle, a target of the mod's tick hooks.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class NozzleBlockEntity extends SmartBlockEntity {
    public NozzleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
