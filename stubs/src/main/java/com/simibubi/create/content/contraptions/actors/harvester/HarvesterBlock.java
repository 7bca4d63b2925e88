// Stand-in for Create's HarvesterBlock: the harvester block and its facing.
package com.simibubi.create.content.contraptions.actors.harvester;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HarvesterBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
}
