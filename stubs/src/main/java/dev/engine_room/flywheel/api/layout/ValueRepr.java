// Stand-in for Flywheel's ValueRepr: the GPU representation of a layout value.
package dev.engine_room.flywheel.api.layout;

public interface ValueRepr {
    int byteSize();
}
