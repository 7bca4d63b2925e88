// Stand-in for Flywheel's MemoryBlock: a block of native memory.
package dev.engine_room.flywheel.lib.memory;

import org.lwjgl.system.MemoryUtil;

public class MemoryBlock {
    private final long ptr;
    private final long size;

    MemoryBlock(long ptr, long size) {
        this.ptr = ptr;
        this.size = size;
    }

    public static MemoryBlock malloc(long size) {
        return new MemoryBlock(MemoryUtil.nmemAlloc(size), size);
    }

    /**
     * Unlike Flywheel, this stub does not track the allocation.
     */
    public static MemoryBlock mallocTracked(long size) {
        return malloc(size);
    }

    public long ptr() {
        return ptr;
    }

    public long size() {
        return size;
    }

    public void free() {
        MemoryUtil.nmemFree(ptr);
    }
}
