package com.example.createtickcontroller.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Single reusable direct buffer of at most 256 bytes, handed out only on the render thread.
 */
public final class PutBulkScratch {

    public static volatile boolean enabled = true;

    public static final boolean KILL =
            "false".equalsIgnoreCase(System.getProperty("ctc.putBulkScratch", "true"));

    private static ByteBuffer buffer;
    private static IntBuffer ints;

    public static long served;

    private PutBulkScratch() {}

    public static ByteBuffer malloc(int size) {
        // Null means the caller must allocate its own buffer.
        if (!enabled || KILL || size <= 0 || size > 256 || !RenderSystem.isOnRenderThread()) return null;
        ByteBuffer b = buffer;
        // A different size replaces the buffer and its int view, so alternating sizes allocate on
        // every call.
        if (b == null || b.capacity() != size) {
            b = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            buffer = b;
            ints = b.asIntBuffer();
        }
        b.clear();
        served++;
        return b;
    }

    public static IntBuffer intView(ByteBuffer b) {
        // The int view is returned only for the current buffer with position 0 and limit at
        // capacity.
        if (b == null || b != buffer || b.position() != 0 || b.limit() != b.capacity()) return null;
        return ints;
    }
}
