// Stand-in for Minecraft's DataLayerStorageMap: section-keyed light data of one layer.
package net.minecraft.world.level.lighting;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.world.level.chunk.DataLayer;

public abstract class DataLayerStorageMap<M extends DataLayerStorageMap<M>> {
    protected final Long2ObjectOpenHashMap<DataLayer> map;

    protected DataLayerStorageMap(Long2ObjectOpenHashMap<DataLayer> map) { this.map = map; }

    public DataLayer getLayer(long sectionPos) { return map.get(sectionPos); }

    public abstract M copy();
}
