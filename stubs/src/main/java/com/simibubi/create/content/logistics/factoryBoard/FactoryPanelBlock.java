// Stand-in for Create's FactoryPanelBlock: the gauge block, its four slots and its facing.
package com.simibubi.create.content.logistics.factoryBoard;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class FactoryPanelBlock extends Block {
    public enum PanelSlot {
        TOP_LEFT(1, 1), TOP_RIGHT(0, 1), BOTTOM_LEFT(1, 0), BOTTOM_RIGHT(0, 0);

        public final int xOffset;
        public final int yOffset;

        PanelSlot(int xOffset, int yOffset) {
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }

    public static Direction connectedDirection(BlockState state) {
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.DOWN;
    }

    /**
     * Both rotations are fixed at 0 in this stub, whereas Create derives them from the gauge's
     * attached face and facing.
     */
    public static float getXRot(BlockState state) {
        return 0;
    }

    public static float getYRot(BlockState state) {
        return 0;
    }
}
