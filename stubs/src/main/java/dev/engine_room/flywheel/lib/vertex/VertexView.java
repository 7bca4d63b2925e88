// Stand-in for Flywheel's VertexView: a vertex list over native memory.
package dev.engine_room.flywheel.lib.vertex;

public interface VertexView {
    long stride();

    void ptr(long ptr);

    void vertexCount(int vertexCount);

    void nativeMemoryOwner(Object owner);
}
