// Stand-in for Minecraft's ChunkMap: the chunk holders of a server level, by packed chunk position.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

public class ChunkMap {
    // Public here so a caller can load chunks; read by ChunkMapAccessor under the same name.
    public final Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

}
