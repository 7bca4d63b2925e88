// Stand-in for Flywheel's AbstractVertexView: keeps a vertex view's memory, count and owner.
package dev.engine_room.flywheel.lib.vertex;

public abstract class AbstractVertexView implements VertexView {
    protected long ptr;
    protected int vertexCount;
    protected Object nativeMemoryOwner;

    @Override
    public void ptr(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public void vertexCount(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    @Override
    public void nativeMemoryOwner(Object owner) {
        this.nativeMemoryOwner = owner;
    }
}
