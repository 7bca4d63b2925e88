// Stand-in for Minecraft's PackResources: the pack a resource came from.
package net.minecraft.server.packs;

public interface PackResources {
}
