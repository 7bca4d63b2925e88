// Stand-in for Minecraft's ServerChunkCache: a server level's chunks, read from its ChunkMap.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap = new ChunkMap();

    /** The loaded full chunk, or null. */
    public LevelChunk getChunkNow(int x, int z) {
        ChunkHolder holder = chunkMap.visibleChunkMap.get(ChunkPos.asLong(x, z));
        return holder != null && holder.getLatestChunk() instanceof LevelChunk chunk ? chunk : null;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Status and load are ignored here; Minecraft may load or generate the chunk when load is
        // true.
        return getChunkNow(x, z);
    }
}
