// Stand-in for Minecraft's BlockAndTintGetter: block access with light, as renderers see it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    /**
     * Gives 0 when there is no light engine; Minecraft's version assumes one exists.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return getLightEngine() == null ? 0 : getLightEngine().getLayerListener(layer).getLightValue(pos); }
}
