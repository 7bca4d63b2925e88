// Stand-in for Create's HandCrankBlockEntity: a hand crank, a target of the mod's tick hooks.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HandCrankBlockEntity extends KineticBlockEntity {
    public HandCrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
