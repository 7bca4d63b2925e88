// Stand-in for Minecraft's SectionPos: 16x16x16 section coordinates and their packed-long form.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    // packed layout: x 22 bits at 42, z 22 bits at 20, y 20 bits at 0
    private static final long MASK_XZ = (1L << 22) - 1;
    private static final long MASK_Y = (1L << 20) - 1;

    SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static int blockToSectionCoord(int c) { return c >> 4; }

    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }

    public static long asLong(int x, int y, int z) {
        return (x & MASK_XZ) << 42 | (z & MASK_XZ) << 20 | (y & MASK_Y);
    }

    public static long asLong(BlockPos p) {
        return asLong(blockToSectionCoord(p.getX()), blockToSectionCoord(p.getY()), blockToSectionCoord(p.getZ()));
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static long blockToSection(long blockPos) {
        return asLong(blockToSectionCoord(BlockPos.getX(blockPos)), blockToSectionCoord(BlockPos.getY(blockPos)),
                blockToSectionCoord(BlockPos.getZ(blockPos)));
    }

    public static int x(long p) { return (int) (p >> 42); }

    public static int y(long p) { return (int) (p << 44 >> 44); }

    public static int z(long p) { return (int) (p << 22 >> 42); }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }
}
