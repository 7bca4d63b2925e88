package com.example.createtickcontroller.client.replay;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * {@link MultiBufferSource} used during the recording pass. Collects vertices per render type into
 * flat int buckets and {@link #toSnapshot() produces} a {@link ReplaySnapshot}. Render types that
 * are not {@link #isSupported supported} are forwarded to the real source with the pose applied,
 * and the recording is flagged.
 */
final class ReplayRecorder implements MultiBufferSource {

  // Presence bits per vertex element.
  static final int UNSUPPORTED_TYPE = 1;
  /**
   * Bits for Bucket.filled, marking which elements of the current vertex are already set. POS
   * shares the value 1 with UNSUPPORTED_TYPE, but the two live in different fields.
   */
  private static final int POS = 1;
  private static final int COLOR = 1 << 1;
  private static final int UV0 = 1 << 2;
  private static final int UV1 = 1 << 3;
  private static final int UV2 = 1 << 4;
  private static final int NORMAL = 1 << 5;

  /**
   * Format elements a Bucket can hold; any other element in a format makes the type unsupported.
   */
  private static final int SUPPORTED_ELEMENTS = VertexFormatElement.POSITION.mask()
      | VertexFormatElement.COLOR.mask()
      | VertexFormatElement.UV0.mask()
      | VertexFormatElement.UV1.mask()
      | VertexFormatElement.UV2.mask()
      | VertexFormatElement.NORMAL.mask();

  /**
   * Keyed by instance identity, not equals; entries persist until clearSupportCache.
   */
  private static final IdentityHashMap<RenderType, Boolean> SUPPORT = new IdentityHashMap<>();

  static void clearSupportCache() {
    SUPPORT.clear();
  }

  /**
   * Whether a render type can be recorded: no connected primitives, a position element and no
   * elements besides position, color, uv0, uv1, uv2 and normal. Cached per render type.
   */
  static boolean isSupported(RenderType type) {
    Boolean cached = SUPPORT.get(type);
    if (cached != null) {
      return cached;
    }
    VertexFormat format = type.format();
    // Modes flagged connectedPrimitives are rejected. A format with an element outside
    // SUPPORTED_ELEMENTS would lose that data in the bucket.
    boolean ok = !type.mode().connectedPrimitives
        && format.contains(VertexFormatElement.POSITION)
        && (format.getElementsMask() & ~SUPPORTED_ELEMENTS) == 0;
    SUPPORT.put(type, ok);
    return ok;
  }

  private final IdentityHashMap<RenderType, Bucket> buckets = new IdentityHashMap<>();
  // Buckets in first-use order, which is also the replay order.
  private final ArrayList<Bucket> order = new ArrayList<>();
  // Buckets reused across recordings; their int arrays survive.
  private final ArrayList<Bucket> pool = new ArrayList<>();

  private MultiBufferSource realSource;
  private PoseStack.Pose realPose;
  /**
   * UNSUPPORTED_TYPE is set when any type was forwarded during this recording; begin clears it.
   */
  int flags;

  void begin(MultiBufferSource real, PoseStack.Pose pose) {
    // Returns buckets left from a previous recording to the pool.
    reset();
    this.realSource = real;
    this.realPose = pose;
    this.flags = 0;
  }

  /**
   * Buckets go back to the pool with their int arrays kept; only type and count are cleared.
   */
  void reset() {
    for (int i = 0; i < order.size(); i++) {
      Bucket b = order.get(i);
      b.type = null;
      b.count = 0;
      pool.add(b);
    }
    order.clear();
    buckets.clear();
    realSource = null;
    realPose = null;
  }

  @Override
  public VertexConsumer getBuffer(RenderType type) {
    // Later requests for the same type return the same bucket, so its vertices keep appending.
    Bucket b = buckets.get(type);
    if (b != null) {
      return b;
    }
    if (!isSupported(type)) {
      // Unsupported type: forward directly to the real buffer with the pose applied and flag the
      // recording.
      flags |= UNSUPPORTED_TYPE;
      // The flag is true only around the real getBuffer call; finally clears it even if that call
      // throws.
      BeReplay.forwarding = true;
      try {
        // Vertices written here go straight to the real buffer and are never part of the snapshot.
        return new Forward(realSource.getBuffer(type), realPose);
      } finally {
        BeReplay.forwarding = false;
      }
    }
    // Takes the most recently pooled bucket, or a new one when the pool is empty.
    b = pool.isEmpty() ? new Bucket() : pool.remove(pool.size() - 1);
    b.start(type);
    buckets.put(type, b);
    order.add(b);
    return b;
  }

  int vertexCount() {
    int n = 0;
    for (int i = 0; i < order.size(); i++) {
      n += order.get(i).count;
    }
    return n;
  }

  /** Bitwise comparison against a prior snapshot. */
  boolean sameAs(ReplaySnapshot s) {
    // Types must match in count and order, because replay emits them in this order.
    if (s == null || s.types.length != order.size()) {
      return false;
    }
    int vertex = 0;
    for (int t = 0; t < order.size(); t++) {
      Bucket b = order.get(t);
      // Offsets must equal the running vertex totals. Example: buckets of 4 and 6 vertices give
      // offsets {0, 4, 10}.
      if (s.types[t] != b.type || s.offsets[t] != vertex || s.offsets[t + 1] != vertex + b.count) {
        return false;
      }
      // Values are in ints. Example: vertex 4 with 3 vertices gives from 44 and len 33.
      int from = vertex * ReplaySnapshot.STRIDE, len = b.count * ReplaySnapshot.STRIDE;
      if (!Arrays.equals(b.data, 0, len, s.data, from, from + len)) {
        return false;
      }
      vertex += b.count;
    }
    return true;
  }

  ReplaySnapshot toSnapshot() {
    int types = order.size();
    RenderType[] rt = new RenderType[types];
    // One extra slot: offsets[types] holds the total vertex count.
    int[] offsets = new int[types + 1];
    int total = vertexCount();
    int[] data = new int[total * ReplaySnapshot.STRIDE];
    int vertex = 0;
    for (int t = 0; t < types; t++) {
      Bucket b = order.get(t);
      rt[t] = b.type;
      offsets[t] = vertex;
      System.arraycopy(b.data, 0, data, vertex * ReplaySnapshot.STRIDE, b.count * ReplaySnapshot.STRIDE);
      vertex += b.count;
    }
    offsets[types] = vertex;
    return new ReplaySnapshot(rt, offsets, data);
  }

  /**
   * Flat per-type vertex writer: {@code addVertex(x, y, z)} starts a vertex with every other
   * element zeroed; the element setters that follow fill in the current vertex.
   */
  static final class Bucket implements VertexConsumer {
    /**
     * Int slots per vertex: 0-2 position, 3 color, 4-5 uv, 6 overlay, 7 light, 8-10 normal.
     */
    int[] data = new int[ReplaySnapshot.STRIDE * 64]; // pos3|col|uv2|ovl|lgt|nor3 as int bits
    int count;
    RenderType type;
    /**
     * Bitmask of the elements already set for the current vertex.
     */
    int filled;
    /**
     * -1 means no vertex has been started, so claim drops any setter called before the first
     * addVertex.
     */
    private int base = -1;

    void start(RenderType renderType) {
      // Drop oversized arrays so pooled buckets do not keep them alive.
      this.type = renderType;
      this.count = 0;
      this.filled = 0;
      this.base = -1;
      // The limit is 65536 vertices, which is 720896 ints.
      if (data.length > ReplaySnapshot.STRIDE * 65536) {
        data = new int[ReplaySnapshot.STRIDE * 64];
      }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      int b = count * ReplaySnapshot.STRIDE;
      if (b + ReplaySnapshot.STRIDE > data.length) {
        // Growth doubles the array. Example: 64 vertices fill 704 ints, so the 65th vertex grows
        // it to 1408.
        data = Arrays.copyOf(data, Math.max(data.length * 2, b + ReplaySnapshot.STRIDE));
      }
      count++;
      base = b;
      // Elements the caller does not set stay zero.
      int[] d = data;
      d[b] = Float.floatToRawIntBits(x);
      d[b + 1] = Float.floatToRawIntBits(y);
      d[b + 2] = Float.floatToRawIntBits(z);
      // Explicit zeroing is needed because pooled buckets reuse arrays holding a prior recording's
      // data.
      d[b + 3] = 0;
      d[b + 4] = 0;
      d[b + 5] = 0; // uv
      d[b + 6] = 0; // overlay
      d[b + 7] = 0; // light
      d[b + 8] = 0;
      d[b + 9] = 0;
      d[b + 10] = 0; // normal
      filled = POS;
      return this;
    }

    @Override
    public void addVertex(
        float x,
        float y,
        float z,
        int color,
        float u,
        float v,
        int packedOverlay,
        int packedLight,
        float nx,
        float ny,
        float nz) {
      // All elements supplied at once; mark every element as set.
      int b = count * ReplaySnapshot.STRIDE;
      if (b + ReplaySnapshot.STRIDE > data.length) {
        data = Arrays.copyOf(data, Math.max(data.length * 2, b + ReplaySnapshot.STRIDE));
      }
      count++;
      base = b;
      int[] d = data;
      d[b] = Float.floatToRawIntBits(x);
      d[b + 1] = Float.floatToRawIntBits(y);
      d[b + 2] = Float.floatToRawIntBits(z);
      d[b + 3] = color;
      d[b + 4] = Float.floatToRawIntBits(u);
      d[b + 5] = Float.floatToRawIntBits(v);
      d[b + 6] = packedOverlay;
      d[b + 7] = packedLight;
      d[b + 8] = Float.floatToRawIntBits(nx);
      d[b + 9] = Float.floatToRawIntBits(ny);
      d[b + 10] = Float.floatToRawIntBits(nz);
      filled = POS | COLOR | UV0 | UV1 | UV2 | NORMAL;
    }

    private boolean claim(int element) {
      // The first write of an element per vertex wins; later writes are ignored.
      if (base < 0 || (filled & element) != 0) {
        return false;
      }
      filled |= element;
      return true;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
      if (claim(COLOR)) {
        // Packs to ARGB with alpha in the top byte. Example: (255, 0, 0, 255) gives 0xFFFF0000.
        data[base + 3] = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
      }
      return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
      if (claim(COLOR)) {
        data[base + 3] = color;
      }
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      if (claim(UV0)) {
        data[base + 4] = Float.floatToRawIntBits(u);
        data[base + 5] = Float.floatToRawIntBits(v);
      }
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      if (claim(UV1)) {
        // u goes in the low 16 bits and v in the high 16, the same int slot that setOverlay
        // writes.
        data[base + 6] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
      }
      return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
      // setOverlay and setUv1 share the UV1 claim and slot 6, so whichever is called first for a
      // vertex wins.
      if (claim(UV1)) {
        data[base + 6] = packedOverlay;
      }
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      if (claim(UV2)) {
        data[base + 7] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
      }
      return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
      // Shares the UV2 claim and slot 7 with setUv2.
      if (claim(UV2)) {
        data[base + 7] = packedLight;
      }
      return this;
    }

    @Override
    public VertexConsumer setNormal(float nx, float ny, float nz) {
      if (claim(NORMAL)) {
        data[base + 8] = Float.floatToRawIntBits(nx);
        data[base + 9] = Float.floatToRawIntBits(ny);
        data[base + 10] = Float.floatToRawIntBits(nz);
      }
      return this;
    }
  }

  /**
   * Forwards vertices to a real consumer, transforming positions and normals by a copy of the pose
   * taken at creation.
   */
  static final class Forward implements VertexConsumer {
    private final VertexConsumer out;
    private final Matrix4f m;
    private final Matrix3f n;

    Forward(VertexConsumer out, PoseStack.Pose pose) {
      this.out = out;
      // Copies the matrices, so later changes to the pose do not affect vertices sent through this
      // consumer.
      this.m = new Matrix4f(pose.pose());
      this.n = new Matrix3f(pose.normal());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      // Multiplies the point, with w = 1, by the column-major matrix; m30..m32 are the
      // translation.
      out.addVertex(
          m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
          m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
          m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
      return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
      out.setColor(red, green, blue, alpha);
      return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
      out.setColor(color);
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      out.setUv(u, v);
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      out.setUv1(u, v);
      return this;
    }

    @Override
    public VertexConsumer setOverlay(int packedOverlay) {
      out.setOverlay(packedOverlay);
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      out.setUv2(u, v);
      return this;
    }

    @Override
    public VertexConsumer setLight(int packedLight) {
      out.setLight(packedLight);
      return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      // The normal is transformed but not renormalized here.
      out.setNormal(
          n.m00() * x + n.m10() * y + n.m20() * z,
          n.m01() * x + n.m11() * y + n.m21() * z,
          n.m02() * x + n.m12() * y + n.m22() * z);
      return this;
    }

    @Override
    public VertexConsumer misc(VertexFormatElement element, int... rawData) {
      // Raw element data passes through unchanged.
      out.misc(element, rawData);
      return this;
    }
  }
}
