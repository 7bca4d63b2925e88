// Stand-in for Create's FlapDisplayBlockEntity: a flap display, tested by the tick gate.
package com.simibubi.create.content.trains.display;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FlapDisplayBlockEntity extends KineticBlockEntity {
    public FlapDisplayBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
