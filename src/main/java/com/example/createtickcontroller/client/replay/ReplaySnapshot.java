package com.example.createtickcontroller.client.replay;

import com.example.createtickcontroller.client.BeRenderCpuSwitches;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Recorded block entity render output: per render type, a range of vertices in a flat int layout.
 * Immutable and replayable through any pose: positions are transformed by the pose and normals by
 * its normal matrix, renormalized.
 */
final class ReplaySnapshot {
  /** Size of a vertex in ints: pos3 | col | uv2 | ovl | lgt | nor3, as int bits. */
  static final int STRIDE = 11;

  /** Plan for formats written with the all-in-one {@code addVertex} (NEW_ENTITY and BLOCK). */
  private static final int FAST = 1;

  /**
   * These carry the same bit values as the recorder's element bits; here they choose which setters
   * writeVertex calls.
   */
  private static final int COLOR = 1 << 1;
  private static final int UV0 = 1 << 2;
  private static final int UV1 = 1 << 3;
  private static final int UV2 = 1 << 4;
  private static final int NORMAL = 1 << 5;

  final RenderType[] types;
  private final int[] plans;
  final int[] offsets;
  final int[] data;
  final int vertexCount;
  /** Estimated memory footprint of the snapshot. */
  final long bytes;

  ReplaySnapshot(RenderType[] types, int[] offsets, int[] data) {
    this.types = types;
    this.offsets = offsets;
    this.data = data;
    // The last offset equals the total number of vertices.
    this.vertexCount = offsets[types.length];
    this.plans = new int[types.length];
    for (int t = 0; t < types.length; t++) {
      plans[t] = planOf(types[t].format());
    }
    long imageBytes = 0L;
    if (BULK_SUPPORTED) {
      // Include the bulk images that may be built later for each type.
      for (int t = 0; t < types.length; t++) {
        // Example: 100 vertices in a 32-byte format add 16 + 3200 = 3216 bytes.
        imageBytes += 16 + (long) (offsets[t + 1] - offsets[t]) * types[t].format().getVertexSize();
      }
    }
    this.bytes = 64 + 16 + types.length * 8L + offsets.length * 4L + 16 + data.length * 4L + imageBytes;
  }

  /** Whether Sodium is loaded; the bulk replay path needs it. */
  private static final boolean BULK_SUPPORTED = detectSodium();

  private static boolean detectSodium() {
    try {
      return ModList.get() != null && ModList.get().isLoaded("sodium");
    } catch (Throwable t) { // ModList unavailable: treat Sodium as absent.
      return false;
    }
  }

  /** Bulk replay usable: Sodium present and the bulk switch enabled. */
  static boolean bulkActive() {
    return BULK_SUPPORTED && BeRenderCpuSwitches.beReplayBulkCopy;
  }

  private static int planOf(VertexFormat format) {
    // Compared by identity, so only these exact format instances take the single-call path.
    if (format == DefaultVertexFormat.NEW_ENTITY || format == DefaultVertexFormat.BLOCK) {
      return FAST;
    }
    int plan = 0;
    if (format.contains(VertexFormatElement.COLOR)) {
      plan |= COLOR;
    }
    if (format.contains(VertexFormatElement.UV0)) {
      plan |= UV0;
    }
    if (format.contains(VertexFormatElement.UV1)) {
      plan |= UV1;
    }
    if (format.contains(VertexFormatElement.UV2)) {
      plan |= UV2;
    }
    if (format.contains(VertexFormatElement.NORMAL)) {
      plan |= NORMAL;
    }
    return plan;
  }

  /**
   * Re-emits the recording through the given pose into the source.
   *
   * <p>A pure translation with an identity normal matrix may use the bulk path; otherwise positions
   * are transformed per vertex, and normals are transformed and renormalized unless the normal
   * matrix is the identity.
   */
  void replay(PoseStack.Pose pose, MultiBufferSource source) {
    Matrix4f m = pose.pose();
    float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
    float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
    float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
    float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
    // Exact float comparisons: any scale or rotation, however small, takes the general matrix
    // path.
    boolean translationOnly =
        m00 == 1f && m11 == 1f && m22 == 1f && m01 == 0f && m02 == 0f && m10 == 0f && m12 == 0f && m20 == 0f && m21 == 0f;

    Matrix3f n = pose.normal();
    float n00 = n.m00(), n01 = n.m01(), n02 = n.m02();
    float n10 = n.m10(), n11 = n.m11(), n12 = n.m12();
    float n20 = n.m20(), n21 = n.m21(), n22 = n.m22();
    boolean normalIdentity = n00 == 1f && n11 == 1f && n22 == 1f && n01 == 0f && n02 == 0f && n10 == 0f && n12 == 0f && n20 == 0f && n21 == 0f;

    boolean bulk = translationOnly && normalIdentity && bulkActive();
    int[] d = data;
    for (int t = 0; t < types.length; t++) {
      VertexConsumer vc = source.getBuffer(types[t]);
      int plan = plans[t];
      // Empty ranges skip the bulk path; getBuffer was still requested for them.
      if (bulk && offsets[t + 1] > offsets[t]) {
        int[] image = image(t);
        if (image != null) {
          VertexFormat format = types[t].format();
          // Vertex size and position offset are converted from bytes to ints; buildImage has
          // already checked that both are multiples of 4.
          if (ReplayBulk.write(
              vc,
              format,
              image,
              offsets[t + 1] - offsets[t],
              format.getVertexSize() >> 2,
              format.getOffset(VertexFormatElement.POSITION) >> 2,
              m30,
              m31,
              m32)) {
            // On false, nothing was written, and the per-vertex loop below emits this type
            // instead.
            continue;
          }
        }
      }
      for (int i = offsets[t] * STRIDE, end = offsets[t + 1] * STRIDE; i < end; i += STRIDE) {
        float x = Float.intBitsToFloat(d[i]), y = Float.intBitsToFloat(d[i + 1]), z = Float.intBitsToFloat(d[i + 2]);
        float px, py, pz;
        if (translationOnly) {
          px = x + m30;
          py = y + m31;
          pz = z + m32;
        } else {
          px = m00 * x + m10 * y + m20 * z + m30;
          py = m01 * x + m11 * y + m21 * z + m31;
          pz = m02 * x + m12 * y + m22 * z + m32;
        }
        // Normals are read even when the format has none; writeVertex then ignores them.
        float nx = Float.intBitsToFloat(d[i + 8]), ny = Float.intBitsToFloat(d[i + 9]), nz = Float.intBitsToFloat(d[i + 10]);
        if (!normalIdentity) {
          float tx = n00 * nx + n10 * ny + n20 * nz;
          float ty = n01 * nx + n11 * ny + n21 * nz;
          float tz = n02 * nx + n12 * ny + n22 * nz;
          float len2 = tx * tx + ty * ty + tz * tz;
          // Zero-length normals stay zero, and unit-length ones skip the square root.
          if (len2 > 0f && len2 != 1f) {
            float inv = (float) (1.0 / Math.sqrt(len2));
            tx *= inv;
            ty *= inv;
            tz *= inv;
          }
          nx = tx;
          ny = ty;
          nz = tz;
        }
        writeVertex(vc, plan, d, i, px, py, pz, nx, ny, nz);
      }
    }
  }

  /** Emits only the elements present in the plan. */
  private static void writeVertex(
      VertexConsumer vc, int plan, int[] d, int i, float px, float py, float pz, float nx, float ny, float nz) {
    if (plan == FAST) {
      // One call carrying every element.
      vc.addVertex(
          px,
          py,
          pz,
          d[i + 3],
          Float.intBitsToFloat(d[i + 4]),
          Float.intBitsToFloat(d[i + 5]),
          d[i + 6],
          d[i + 7],
          nx,
          ny,
          nz);
      return;
    }
    vc.addVertex(px, py, pz);
    if ((plan & COLOR) != 0) {
      vc.setColor(d[i + 3]);
    }
    if ((plan & UV0) != 0) {
      vc.setUv(Float.intBitsToFloat(d[i + 4]), Float.intBitsToFloat(d[i + 5]));
    }
    if ((plan & UV1) != 0) {
      // Slot 6 holds either setUv1 or setOverlay bits, so replaying the raw int through setOverlay
      // reproduces both.
      vc.setOverlay(d[i + 6]);
    }
    if ((plan & UV2) != 0) {
      vc.setLight(d[i + 7]);
    }
    if ((plan & NORMAL) != 0) {
      vc.setNormal(nx, ny, nz);
    }
  }

  /** Lazily built per-type vertex images in the target format, used by the bulk path. */
  private int[][] images;

  /** Per-type image state: 0 not built yet, 1 built, 2 build failed. */
  private byte[] imageState;

  /**
   * Returns the vertex image of a type, building it on first use; {@code null} when it could not be
   * built, in which case replay falls back to per-vertex writes.
   */
  private int[] image(int t) {
    // Arrays are created on the first bulk use, so snapshots that never use the bulk path do not
    // allocate them.
    if (images == null) {
      images = new int[types.length][];
      imageState = new byte[types.length];
    }
    byte state = imageState[t];
    if (state == 0) {
      int[] image = buildImage(t);
      images[t] = image;
      // A failed build is stored as state 2, so it is never retried for this snapshot.
      imageState[t] = image != null ? (byte) 1 : (byte) 2;
      return image;
    }
    return state == 1 ? images[t] : null;
  }

  private int[] buildImage(int t) {
    RenderType type = types[t];
    VertexFormat format = type.format();
    int vertexSize = format.getVertexSize();
    int posOffset = format.getOffset(VertexFormatElement.POSITION);
    int count = offsets[t + 1] - offsets[t];
    // The position must start on an int boundary and its three floats must fit inside the vertex.
    if (count <= 0 || (vertexSize & 3) != 0 || posOffset < 0 || (posOffset & 3) != 0 || posOffset + 12 > vertexSize) {
      return null; // layout not usable by the bulk path
    }
    int plan = plans[t];
    int[] d = data;
    // 64 bytes of headroom over the exact vertex data size.
    try (ByteBufferBuilder bytes = new ByteBufferBuilder(count * vertexSize + 64)) {
      BufferBuilder builder = new BufferBuilder(bytes, type.mode(), format);
      for (int i = offsets[t] * STRIDE, end = offsets[t + 1] * STRIDE; i < end; i += STRIDE) {
        // Untransformed recorded values; the translation is added at replay time.
        writeVertex(
            builder,
            plan,
            d,
            i,
            Float.intBitsToFloat(d[i]),
            Float.intBitsToFloat(d[i + 1]),
            Float.intBitsToFloat(d[i + 2]),
            Float.intBitsToFloat(d[i + 8]),
            Float.intBitsToFloat(d[i + 9]),
            Float.intBitsToFloat(d[i + 10]));
      }
      MeshData mesh = builder.build();
      if (mesh == null) {
        return null;
      }
      try {
        MeshData.DrawState state = mesh.drawState();
        ByteBuffer buffer = mesh.vertexBuffer();
        // Any mismatch in format, count or byte size would misalign the per-vertex position
        // offsets used by ReplayBulk.
        if (state.format() != format
            || state.vertexCount() != count
            || buffer.remaining() != count * vertexSize) {
          return null;
        }
        int[] image = new int[(count * vertexSize) >> 2];
        // Native order matches how ReplayBulk reads the ints back from native memory; duplicate
        // leaves the mesh buffer position untouched.
        buffer.duplicate().order(ByteOrder.nativeOrder()).asIntBuffer().get(image);
        return image;
      } finally {
        mesh.close();
      }
    } catch (RuntimeException e) {
      return null;
    }
  }
}
