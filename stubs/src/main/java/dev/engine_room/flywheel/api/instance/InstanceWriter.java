// Stand-in for Flywheel's InstanceWriter: writes an instance to GPU memory.
package dev.engine_room.flywheel.api.instance;

public interface InstanceWriter<I extends Instance> {
    void write(long ptr, I instance);
}
