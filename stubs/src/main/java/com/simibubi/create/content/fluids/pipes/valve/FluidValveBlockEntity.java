// Stand-in for Create's FluidValveBlockEntity: a fluid valve, a target of the mod's tick hooks.
package com.simibubi.create.content.fluids.pipes.valve;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidValveBlockEntity extends KineticBlockEntity {
    public FluidValveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
