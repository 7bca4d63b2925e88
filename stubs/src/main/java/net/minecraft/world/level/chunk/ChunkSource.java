// Stand-in for Minecraft's ChunkSource: a level's chunk provider.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public abstract class ChunkSource {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, false) != null; }
}
