// Stand-in for Create's HorizontalKineticBlock: a kinetic block facing a horizontal direction.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class HorizontalKineticBlock extends KineticBlock {
    public static final DirectionProperty HORIZONTAL_FACING = BlockStateProperties.HORIZONTAL_FACING;
}
