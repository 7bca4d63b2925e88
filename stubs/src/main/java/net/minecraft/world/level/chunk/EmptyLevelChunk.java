// Stand-in for Minecraft's EmptyLevelChunk: the placeholder chunk for unloaded positions.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) { super(level, pos); }
}
