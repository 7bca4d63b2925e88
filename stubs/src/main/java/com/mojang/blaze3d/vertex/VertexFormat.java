// Stand-in for Minecraft's VertexFormat: a vertex layout: elements, offsets, size.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets = new int[32];
    private final int vertexSize;

    VertexFormat(List<VertexFormatElement> elements, List<String> names) {
        this.elements = elements;
        this.names = names;
        java.util.Arrays.fill(offsets, -1);
        int off = 0;
        for (VertexFormatElement e : elements) {
            offsets[e.id()] = off;
            off += e.byteSize();
        }
        this.vertexSize = off;
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<VertexFormatElement> getElements() {
        return elements;
    }

    public List<String> getElementAttributeNames() {
        return names;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public int getOffset(VertexFormatElement element) {
        return offsets[element.id()];
    }

    public boolean contains(VertexFormatElement element) {
        return offsets[element.id()] >= 0;
    }

    public void setupBufferState() {
    }

    public int getElementsMask() {
        int m = 0;
        for (VertexFormatElement e : elements) m |= e.mask();
        return m;
    }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();

        public Builder add(String name, VertexFormatElement element) {
            names.add(name);
            elements.add(element);
            return this;
        }

        public Builder padding(int bytes) {
            // Ignored here, so padding adds no bytes to the vertex size; Minecraft counts it.
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(elements, names);
        }
    }

    public enum Mode {
        LINES(1, false), TRIANGLES(4, false), TRIANGLE_STRIP(5, true), QUADS(4, false);

        public final int asGLMode;
        public final boolean connectedPrimitives;

        Mode(int asGLMode, boolean connectedPrimitives) {
            this.asGLMode = asGLMode;
            this.connectedPrimitives = connectedPrimitives;
        }

        public int indexCount(int vertices) {
            // LINES gets one index per vertex here, but Minecraft gives LINES, like QUADS, six per
            // four vertices.
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(5123, 2), INT(5125, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }

        public static IndexType least(int maxIndex) {
            return (maxIndex & -65536) != 0 ? INT : SHORT;
        }
    }
}
