package com.example.createtickcontroller.client.replay;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.IntBuffer;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Bulk replay path: copies a prebuilt vertex image into native scratch memory, adds the
 * translation to every position and pushes all vertices at once through Sodium's
 * {@link VertexBufferWriter}. Only a plain {@link BufferBuilder} destination is accepted.
 */
final class ReplayBulk {
  /**
   * One native scratch buffer shared by every call; each write overwrites it completely before
   * pushing, so nothing carries over between calls.
   */
  private static long scratch;
  private static int scratchInts;
  private static IntBuffer scratchView;

  private ReplayBulk() {}

  /**
   * @param vc destination (only a plain {@link BufferBuilder} qualifies)
   * @param format target format
   * @param image assembled vertex image in the target format, image.length >= count * vertexInts
   * @param count vertex count
   * @param vertexInts vertex stride in ints
   * @param posInt position offset in ints within a vertex
   * @param tx ty tz translation to apply
   * @return whether the vertices were written; nothing is written on {@code false}
   */
  static boolean write(
      VertexConsumer vc, VertexFormat format, int[] image, int count, int vertexInts, int posInt, float tx, float ty, float tz) {
    // Exact class match: subclasses of BufferBuilder are rejected too, and the caller falls back
    // to per-vertex writes.
    if (vc.getClass() != BufferBuilder.class) {
      return false;
    }
    VertexBufferWriter writer = VertexBufferWriter.tryOf(vc);
    if (writer == null) {
      return false;
    }
    int ints = count * vertexInts;
    ensure(ints);
    // The whole image is copied first and only positions are rewritten in native memory, so the
    // int image stays untranslated and reusable with any other translation.
    scratchView.put(0, image, 0, ints);
    // Byte address of the first vertex's x. Example: posInt 0, vertexInts 8 gives p = scratch and
    // a stride of 32 bytes.
    long p = scratch + (long) posInt * 4L;
    long stride = (long) vertexInts * 4L;
    for (int v = 0, i = posInt; v < count; v++, i += vertexInts, p += stride) {
      MemoryUtil.memPutFloat(p, Float.intBitsToFloat(image[i]) + tx);
      MemoryUtil.memPutFloat(p + 4L, Float.intBitsToFloat(image[i + 1]) + ty);
      MemoryUtil.memPutFloat(p + 8L, Float.intBitsToFloat(image[i + 2]) + tz);
    }
    // The stack frame gives push its temporary memory and is popped when the try block ends.
    try (MemoryStack stack = MemoryStack.stackPush()) {
      writer.push(stack, scratch, count, format);
    }
    return true;
  }

  private static void ensure(int ints) {
    if (ints <= scratchInts) {
      return;
    }
    // Grows by doubling from 4096 ints; the buffer is never shrunk.
    int cap = Math.max(ints, Math.max(4096, scratchInts * 2));
    long bytes = (long) cap * 4L;
    scratch = scratch == 0 ? MemoryUtil.nmemAlloc(bytes) : MemoryUtil.nmemRealloc(scratch, bytes);
    // A zero result means no memory was obtained; scratchInts and scratchView keep their old
    // values.
    if (scratch == 0) {
      throw new OutOfMemoryError("CTC replay scratch buffer (" + bytes + " bytes)");
    }
    scratchInts = cap;
    scratchView = MemoryUtil.memIntBuffer(scratch, cap);
  }
}
