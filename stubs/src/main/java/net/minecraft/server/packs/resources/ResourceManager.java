// Stand-in for Minecraft's ResourceManager: the game's resource lookup.
package net.minecraft.server.packs.resources;

public interface ResourceManager extends ResourceProvider {
}
