// Stand-in for Minecraft's BufferBuilder: the vertex builder over a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    public MeshData build() {
        if (vertices == 0) return null;
        ByteBufferBuilder.Result r = buffer.build();
        int n = vertices;
        vertices = 0;
        return r == null ? null : new MeshData(r, new MeshData.DrawState(format, n, mode.indexCount(n), mode, VertexFormat.IndexType.least(n)));
    }

    public MeshData buildOrThrow() {
        MeshData m = build();
        if (m == null) throw new IllegalStateException("BufferBuilder was empty");
        return m;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Reserves a vertex's bytes but writes nothing, and the setters here drop their values,
        // unlike Minecraft, which stores each element.
        buffer.reserve(format.getVertexSize());
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }
}
