// Stand-in for Minecraft's MapId: a map item's id.
package net.minecraft.world.level.saveddata.maps;

public record MapId(int id) {
}
