// Stand-in for Minecraft's LightChunkGetter: what the light engine reads chunks through.
package net.minecraft.world.level.chunk;

public interface LightChunkGetter {
}
