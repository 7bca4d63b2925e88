// Stand-in for Minecraft's AirItem: the item form of air.
package net.minecraft.world.item;

public class AirItem extends Item {
}
