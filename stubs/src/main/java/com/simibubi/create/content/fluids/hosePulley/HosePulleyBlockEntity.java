// Stand-in for Create's HosePulleyBlockEntity: a hose pulley, a target of the mod's tick hooks.
package com.simibubi.create.content.fluids.hosePulley;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HosePulleyBlockEntity extends KineticBlockEntity {
    public HosePulleyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
