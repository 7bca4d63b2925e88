// Stand-in for Minecraft's ClientChunkCache: the client chunk source.
package net.minecraft.client.multiplayer;

public class ClientChunkCache {
}
