// Stand-in for Create's DirectionalKineticBlock: a kinetic block facing any direction.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DirectionalKineticBlock extends KineticBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
}
