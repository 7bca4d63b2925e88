// Stand-in for Minecraft's ByteBufferBuilder: the native byte buffer vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private int writeOffset;
    private int resultOffset;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity);
    }

    // Returns the native address of the reserved bytes (0 here: no native memory).
    public long reserve(int bytes) {
        if (writeOffset + bytes > buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, writeOffset + bytes));
            grown.put(buffer.duplicate().limit(writeOffset).position(0));
            buffer = grown;
        }
        writeOffset += bytes;
        return 0L;
    }

    public Result build() {
        int start = resultOffset;
        int size = writeOffset - start;
        if (size == 0) return null;
        resultOffset = writeOffset;
        return new Result(start, size);
    }

    public void clear() {
        writeOffset = 0;
        resultOffset = 0;
    }

    public void discard() {
        writeOffset = resultOffset;
    }

    /**
     * Empty here; Minecraft frees the native buffer.
     */
    @Override
    public void close() {
    }

    public class Result implements AutoCloseable {
        private final int offset;
        private final int capacity;

        Result(int offset, int capacity) {
            this.offset = offset;
            this.capacity = capacity;
        }

        public ByteBuffer byteBuffer() {
            return buffer.slice(offset, capacity);
        }

        /**
         * Empty here; Minecraft's Result.close releases the result so the builder can reuse its
         * space.
         */
        @Override
        public void close() {
        }
    }
}
