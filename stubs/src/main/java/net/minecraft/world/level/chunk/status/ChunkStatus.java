// Stand-in for Minecraft's ChunkStatus: a chunk generation stage.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus();
    public static final ChunkStatus BIOMES = new ChunkStatus();
    public static final ChunkStatus FULL = new ChunkStatus();
}
