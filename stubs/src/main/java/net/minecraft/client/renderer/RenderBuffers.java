// Stand-in for Minecraft's RenderBuffers: the shared buffer sources.
package net.minecraft.client.renderer;

public class RenderBuffers {
    /**
     * No fixed per-type buffers, unlike Minecraft; every type shares one.
     */
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new com.mojang.blaze3d.vertex.ByteBufferBuilder(786432));

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
