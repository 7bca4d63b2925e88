// Stand-in for Flywheel's GlBuffer: a GL buffer object.
package dev.engine_room.flywheel.backend.gl.buffer;

import dev.engine_room.flywheel.lib.memory.MemoryBlock;

public class GlBuffer {
    // No GL here: nothing is uploaded.
    public void upload(MemoryBlock memoryBlock) {
    }
}
