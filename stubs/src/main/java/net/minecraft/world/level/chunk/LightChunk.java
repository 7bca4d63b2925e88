// Stand-in for Minecraft's LightChunk: a chunk as the light engine sees it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

public interface LightChunk extends BlockGetter {
}
