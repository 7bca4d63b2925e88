// Stand-in for Minecraft's DataLayer: a nibble array of light values.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] data;

    public DataLayer() { this(new byte[2048]); }

    public DataLayer(byte[] data) { this.data = data; }

    public int get(int x, int y, int z) {
        int i = y << 8 | z << 4 | x;
        return data[i >> 1] >> ((i & 1) << 2) & 15;
    }

    public byte[] getData() { return data; }

    /**
     * Always false here; Minecraft reports a layer with no array as homogeneous.
     */
    public boolean isDefinitelyHomogenous() { return false; }

    public boolean isDefinitelyFilledWith(int v) { return false; }
}
