// Stand-in for Minecraft's LayerLightSectionStorage: per-section light storage.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

public abstract class LayerLightSectionStorage<M extends DataLayerStorageMap<M>> {
    protected final LightChunkGetter chunkSource;
    /**
     * Fixed at construction: this stub lacks Minecraft's swapSectionMap publishing updates.
     */
    protected volatile M visibleSectionData;
    protected final M updatingSectionData;

    protected LayerLightSectionStorage(LightChunkGetter chunkSource, M data) {
        this.chunkSource = chunkSource;
        this.updatingSectionData = data;
        this.visibleSectionData = data.copy();
    }

    protected DataLayer getDataLayerData(long sectionPos) { return visibleSectionData.getLayer(sectionPos); }
}
