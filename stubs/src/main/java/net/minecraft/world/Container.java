// Stand-in for Minecraft's Container: a vanilla slotted inventory.
package net.minecraft.world;

public interface Container {
}
