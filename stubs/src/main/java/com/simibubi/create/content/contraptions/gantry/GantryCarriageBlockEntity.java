// Stand-in for Create's GantryCarriageBlockEntity: a gantry carriage, a target of the mod's tick hooks.
package com.simibubi.create.content.contraptions.gantry;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GantryCarriageBlockEntity extends KineticBlockEntity {
    public GantryCarriageBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
