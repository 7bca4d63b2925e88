// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 slice of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());

    /**
     * Always true here, even after set; Minecraft counts non-air blocks.
     */
    public boolean hasOnlyAir() { return true; }

    public PalettedContainer<BlockState> getStates() { return states; }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }
}
