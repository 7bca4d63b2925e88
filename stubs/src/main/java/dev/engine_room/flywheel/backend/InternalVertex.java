// Stand-in for Flywheel's InternalVertex: the layout of Flywheel's internal vertex.
package dev.engine_room.flywheel.backend;

public final class InternalVertex {
    public static final int STRIDE = 36;
}
