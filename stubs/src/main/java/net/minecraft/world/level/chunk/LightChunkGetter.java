// Stand-in for Minecraft's LightChunkGetter: what the light engine reads chunks through.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunkGetter {
    LightChunk getChunkForLighting(int x, int z);

    BlockGetter getLevel();
}
