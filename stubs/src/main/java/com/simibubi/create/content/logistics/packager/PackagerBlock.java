// Stand-in for Create's PackagerBlock: the packager block and its facing.
package com.simibubi.create.content.logistics.packager;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class PackagerBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
}
