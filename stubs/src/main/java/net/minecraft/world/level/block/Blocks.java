// Stand-in for Minecraft's Blocks: the vanilla blocks the code refers to.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block();

    private Blocks() {}
}
