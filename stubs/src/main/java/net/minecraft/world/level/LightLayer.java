// Stand-in for Minecraft's LightLayer: the two light layers.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
