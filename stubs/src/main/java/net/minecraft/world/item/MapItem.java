// Stand-in for Minecraft's MapItem: the filled map item.
package net.minecraft.world.item;

public class MapItem extends Item {
}
