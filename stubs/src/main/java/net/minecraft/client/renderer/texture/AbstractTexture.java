// Stand-in for Minecraft's AbstractTexture: a GL texture.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    /**
     * Returns -1 until a subclass sets id. Minecraft's getId allocates a GL texture on its first
     * call instead.
     */
    public int getId() {
        return id;
    }

    public void releaseId() {
        id = -1;
    }

    @Override
    public void close() {
    }
}
