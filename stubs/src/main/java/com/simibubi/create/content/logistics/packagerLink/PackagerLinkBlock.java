// Stand-in for Create's PackagerLinkBlock: the stock link block and the side it is attached to.
package com.simibubi.create.content.logistics.packagerLink;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class PackagerLinkBlock extends Block {
    public static Direction getConnectedDirection(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.DOWN;
    }
}
