// Stand-in for Minecraft's FluidState: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() { return this == EMPTY; }

    /**
     * Always 0 here, whatever the fluid; Minecraft's height depends on the fluid and its amount.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return 0.0F; }
}
