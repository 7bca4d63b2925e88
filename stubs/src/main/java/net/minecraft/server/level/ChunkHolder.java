// Stand-in for Minecraft's ChunkHolder: one loaded chunk position and its latest chunk.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkHolder {
    private final ChunkPos pos;
    private final ChunkAccess chunk;

    public ChunkHolder(ChunkPos pos, ChunkAccess chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public ChunkAccess getLatestChunk() {
        return chunk;
    }

    public LevelChunk getTickingChunk() {
        // Any held LevelChunk counts here; Minecraft also requires the holder to have reached
        // ticking status.
        return chunk instanceof LevelChunk levelChunk ? levelChunk : null;
    }
}
