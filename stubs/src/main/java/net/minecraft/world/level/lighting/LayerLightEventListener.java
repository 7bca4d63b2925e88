// Stand-in for Minecraft's LayerLightEventListener: one light layer's view.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);

    enum DummyLightLayerEventListener implements LayerLightEventListener {
        INSTANCE;

        @Override
        public int getLightValue(BlockPos pos) { return 0; }
    }

    /**
     * Returns null by default here; Minecraft's interface leaves this method abstract for each
     * listener to implement.
     */
    default DataLayer getDataLayerData(SectionPos pos) { return null; }
}
