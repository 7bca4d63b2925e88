// Stand-in for Minecraft's QuartPos: 4-block (biome cell) coordinate conversions.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int b) { return b >> 2; }

    public static int toBlock(int q) { return q << 2; }

    public static int toSection(int q) { return q >> 2; }
}
