// Stand-in for Minecraft's LevelRenderer: the world renderer.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        // Always 0 here; Minecraft packs the real sky and block light.
        return 0;
    }

    public void setSectionDirty(int x, int y, int z) {
    }

    public void allChanged() {
    }
}
