// Stand-in for Minecraft's MeshData: a built mesh: vertex and index bytes plus draw state.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public ByteBuffer indexBuffer() {
        return indexBuffer == null ? null : indexBuffer.byteBuffer();
    }

    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        // Always null here; Minecraft sorts the quads into a new index buffer and returns their
        // sort state.
        return null;
    }

    public DrawState drawState() {
        return drawState;
    }

    @Override
    public void close() {
    }

    public record SortState(org.joml.Vector3f[] centroids, VertexFormat.IndexType indexType) {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) {
    }
}
