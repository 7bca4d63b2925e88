package com.example.createtickcontroller.client.irisbatch;

import com.example.createtickcontroller.mixin.client.MeshDataIndexBufferAccessor;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fast translucent quad sort for {@link MeshData} (irisBatch.fastQuadSort).
 *
 * <p>Instead of the sorter's own {@code sort(Vector3f[])}, each quad's centroid
 * (midpoint of its first and third vertex) is keyed with Sodium's
 * {@code VertexSortingExtended.applyMetric}, turned into a comparable int and
 * sorted with Sodium's {@code RadixSort.sortIndirect}. The sorted index buffer
 * is then written straight into the builder and installed on the mesh.
 *
 * <p>Supported sorters: Sodium's {@code SortByDistanceToOrigin} always, and
 * {@code SortByDistanceToPoint} / {@code SortByOrthographicZ} only while
 * {@link #pointEnabled} is set. Each sorter kind is self-tested once against
 * {@code VertexSorting.sort}, and a sample of live sorts is compared with the
 * sorter's own result; any mismatch or failure disables the fast path for the
 * rest of the session.
 */
public final class IrisQuadSort {
    private static final Logger LOGGER = LoggerFactory.getLogger("CTC");
    private static final String ORIGIN_SORTER =
            "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$SortByDistanceToOrigin";
    private static final String POINT_SORTER =
            "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$SortByDistanceToPoint";
    private static final String ORTHO_SORTER =
            "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$SortByOrthographicZ";
    /** Enables the POINT/ORTHO sorters and odd vertex sizes. */
    public static volatile boolean pointEnabled = false;
    /** {@code -Dctc.irisSort.point=false} keeps the POINT/ORTHO and odd-size paths off. */
    private static final boolean KILL_POINT =
            "false".equalsIgnoreCase(System.getProperty("ctc.irisSort.point", "true"));
    public static long pointSorts, orthoSorts;
    public static long oddSorts;
    public static long nanTolerated;
    private static final String EXTENDED = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSortingExtended";
    private static final String RADIX = "net.caffeinemc.mods.sodium.client.util.sorting.RadixSort";
    private static final String MATH_UTIL = "net.caffeinemc.mods.sodium.client.util.MathUtil";
    private static final Class<?> ORIGIN_CLASS;
    private static final Class<?> POINT_CLASS;
    private static final Class<?> ORTHO_CLASS;
    private static final MethodHandle APPLY_METRIC;
    private static final MethodHandle TO_COMPARABLE;
    private static final MethodHandle SORT_INDIRECT;
    private static volatile String disabledReason; // null = enabled
    /**
     * 0 means not yet tested. The origin test is retried on each sort until it passes or disable()
     * sets -1.
     */
    private static int selfTest;       // origin sorter, also the shared kill gate (>0 passed, -1 disabled)
    private static int selfTestPoint;  // point sorter: own gate
    private static int selfTestOrtho;  // ortho sorter: own gate
    public static long liveChecks, liveMismatches;

    static {
        Class<?> sc = null, pt = null, ot = null;
        MethodHandle apply = null, comparable = null, sort = null;
        try {
            ClassLoader cl = IrisQuadSort.class.getClassLoader();
            // initialize=false loads the class without running its static initialiser.
            sc = Class.forName(ORIGIN_SORTER, false, cl);
            // A missing optional sorter only leaves that kind unsupported.
            try { pt = Class.forName(POINT_SORTER, false, cl); } catch (Throwable ignored) { pt = null; }
            try { ot = Class.forName(ORTHO_SORTER, false, cl); } catch (Throwable ignored) { ot = null; }
            Class<?> ext = Class.forName(EXTENDED, false, cl);
            MethodHandles.Lookup lk = MethodHandles.publicLookup();
            // asType widens the receiver to Object so call sites can invoke the handle exactly
            // without naming Sodium's type.
            apply = lk.findVirtual(ext, "applyMetric",
                    MethodType.methodType(float.class, float.class, float.class, float.class))
                    .asType(MethodType.methodType(float.class, Object.class, float.class, float.class, float.class));
            comparable = lk.findStatic(Class.forName(MATH_UTIL, false, cl), "floatToComparableInt",
                    MethodType.methodType(int.class, float.class));
            sort = lk.findStatic(Class.forName(RADIX, false, cl), "sortIndirect",
                    MethodType.methodType(void.class, int[].class, int[].class, boolean.class));
        } catch (Throwable t) {
            // A null origin class makes sort() return false at once, and the optional classes are
            // dropped with it.
            sc = null;
            disabledReason = "Sodium sorter not found";
        }
        ORIGIN_CLASS = sc;
        // The optional sorter classes are only used when the origin sorter and the handles were found.
        POINT_CLASS = sc != null ? pt : null;
        ORTHO_CLASS = sc != null ? ot : null;
        APPLY_METRIC = apply;
        TO_COMPARABLE = comparable;
        SORT_INDIRECT = sort;
    }

    private IrisQuadSort() {}

    public static String disabledReason() { return disabledReason; }

    public static String describe() {
        return "quadSortPoint=" + pointEnabled + (KILL_POINT ? " (-D off)" : "")
                + " pointSorts=" + pointSorts + " orthoSorts=" + orthoSorts
                + " oddSizeSorts=" + oddSorts + " nanTolerated=" + nanTolerated
                + " liveChecks=" + liveChecks + " mismatches=" + liveMismatches
                + " selfTests(origin/point/ortho)=" + selfTest + "/" + selfTestPoint + "/" + selfTestOrtho
                + (disabledReason != null ? " DISABLED: " + disabledReason : "");
    }

    /**
     * Sorts the quads of {@code meshData} with the Sodium metric of {@code sorting}
     * and installs the resulting index buffer built in {@code builder}.
     * Returns false, leaving the mesh untouched, when the sorter, the mesh layout
     * or the buffer is not supported, or when the fast path is disabled.
     */
    public static boolean sort(MeshData meshData, ByteBufferBuilder builder, VertexSorting sorting) {
        if (ORIGIN_CLASS == null || sorting == null) return false;
        boolean check = false;
        Class<?> sc = sorting.getClass();
        if (sc == ORIGIN_CLASS) {
            if (selfTest <= 0 && !selfTest(sorting)) return false;
        } else {
            // Also refuses when the origin gate is -1, so a failure anywhere turns off the
            // POINT/ORTHO paths too.
            if (sc != POINT_CLASS && sc != ORTHO_CLASS || sc == null || !pointEnabled || KILL_POINT
                    || selfTest < 0) {
                return false;
            }
            boolean isPoint = sc == POINT_CLASS;
            int st = isPoint ? selfTestPoint : selfTestOrtho;
            if (st < 0) return false;
            if (st == 0) {
                boolean ok = selfTestRun(sorting);
                if (isPoint) {
                    selfTestPoint = ok ? 1 : -1;
                } else {
                    selfTestOrtho = ok ? 1 : -1;
                }
                if (!ok) return false;
                LOGGER.info("[CTC] irisBatchQuadSortPoint: self-test passed ({})", sc.getSimpleName());
            }
            long n = isPoint ? ++pointSorts : ++orthoSorts;
            // Verify the first sorts and then every 256th one.
            check = n <= 16 || (n & 255) == 0;
            // Logs the counters once, at the 4000th sort of that kind.
            if (n == 4000) LOGGER.info("[CTC] irisBatchQuadSortPoint: {}", describe());
        }
        MeshData.DrawState drawState = meshData.drawState();
        // The four-vertices-per-quad layout and the two-triangle index pattern hold only for
        // QUADS.
        if (drawState.mode() != VertexFormat.Mode.QUADS) return false;
        VertexFormat format = drawState.format();
        int stride = format.getVertexSize();
        // The first three floats of each vertex are read as x, y, z, so position must sit at
        // offset 0 and fill at least 12 bytes.
        if (format.getOffset(VertexFormatElement.POSITION) != 0 || stride < 12) return false;
        if ((stride & 3) != 0) {
            // Vertex sizes that are not a multiple of 4 share the POINT/ORTHO opt-in.
            if (!pointEnabled || KILL_POINT) return false;
            // Odd sizes are counted separately and sampled for checking at the same rate as
            // POINT/ORTHO sorts.
            long o = ++oddSorts;
            if (o <= 16 || (o & 255) == 0) check = true;
        }
        int count = drawState.vertexCount();
        ByteBuffer vb = meshData.vertexBuffer();
        // memGetFloat reads raw memory in native byte order, and the size check keeps every read
        // of count vertices inside the buffer.
        if (vb.order() != ByteOrder.nativeOrder() || (long) count * stride > vb.remaining()) return false;
        // Trailing vertices that do not fill a whole quad are left out of the sort and the index
        // buffer.
        int quadCount = count / 4;
        // Declared outside the try because the index writes below read it after the sort.
        int[] order = new int[quadCount];
        try {
            // Key per quad: inverted comparable int of the metric at the centroid of vertices 0 and 2.
            int[] keys = new int[quadCount];
            long base = MemoryUtil.memAddress(vb);
            long floatsPerVertex = stride >> 2;
            // For a 32-byte vertex: floatsPerVertex is 8, a quad spans 16 * 8 = 128 bytes (four
            // vertices), and the third vertex starts 8 * 8 = 64 bytes in.
            long quadStride = 16L * floatsPerVertex;
            long thirdOffset = 8L * floatsPerVertex;
            for (int q = 0; q < quadCount; q++) {
                // q is promoted to long before the multiply, so large quad counts cannot overflow
                // the address.
                long first = base + q * quadStride;
                long third = first + thirdOffset;
                float x0 = MemoryUtil.memGetFloat(first);
                float y0 = MemoryUtil.memGetFloat(first + 4L);
                float z0 = MemoryUtil.memGetFloat(first + 8L);
                float x2 = MemoryUtil.memGetFloat(third);
                float y2 = MemoryUtil.memGetFloat(third + 4L);
                float z2 = MemoryUtil.memGetFloat(third + 8L);
                // invokeExact needs the exact (Object, float, float, float) float shape that
                // APPLY_METRIC was adapted to, hence the casts.
                float metric = (float) APPLY_METRIC.invokeExact((Object) sorting, (float) ((x0 + x2) / 2.0F),
                        (float) ((y0 + y2) / 2.0F), (float) ((z0 + z2) / 2.0F));
                // The bitwise NOT reverses the order of the comparable ints, so the sort's order
                // over keys is the reverse of the order over metrics. The self-test applies the
                // same inversion, so both must change together.
                keys[q] = ~(int) TO_COMPARABLE.invokeExact(metric);
                order[q] = q;
            }
            // order is permuted in place; keys stays indexed by the original quad number.
            SORT_INDIRECT.invokeExact(order, keys, true);
            if (check) {
                // Compare with the sorter's own result on the same centroids.
                FloatBuffer fb = vb.asFloatBuffer();
                int vertexFloats = stride / 4;
                int quadFloats = vertexFloats * 4;
                Vector3f[] centroids = new Vector3f[quadCount];
                for (int q = 0; q < quadCount; q++) {
                    int firstIdx = q * quadFloats;
                    int thirdIdx = firstIdx + vertexFloats * 2;
                    centroids[q] = new Vector3f((fb.get(firstIdx) + fb.get(thirdIdx)) / 2.0F,
                            (fb.get(firstIdx + 1) + fb.get(thirdIdx + 1)) / 2.0F,
                            (fb.get(firstIdx + 2) + fb.get(thirdIdx + 2)) / 2.0F);
                }
                int[] expected = sorting.sort(centroids);
                liveChecks++;
                // Arrays.equals is the common case. The NaN-tolerant comparison is only consulted
                // when the orders differ.
                if (!Arrays.equals(expected, order) && !sameExceptNaN(expected, order, centroids, sorting)) {
                    liveMismatches++;
                    disable("live check mismatch on " + quadCount + " real quads ("
                            + sorting.getClass().getSimpleName() + ")");
                    return false;
                }
            }
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            disable("sort failed: " + t);
            return false;
        }
        VertexFormat.IndexType indexType = drawState.indexType();
        // Six indices per quad. For example, 100 quads with 2-byte SHORT indices reserve 1200
        // bytes.
        long p = builder.reserve(quadCount * 6 * indexType.bytes);
        // Two triangles per quad: (v, v+1, v+2) and (v+2, v+3, v).
        if (indexType == VertexFormat.IndexType.SHORT) {
            for (int i = 0; i < quadCount; i++) {
                // Index of the quad's first vertex in the unchanged vertex buffer. Only the draw
                // order of the quads changes.
                int v = order[i] * 4;
                MemoryUtil.memPutShort(p, (short) v);
                MemoryUtil.memPutShort(p + 2L, (short) (v + 1));
                MemoryUtil.memPutShort(p + 4L, (short) (v + 2));
                MemoryUtil.memPutShort(p + 6L, (short) (v + 2));
                MemoryUtil.memPutShort(p + 8L, (short) (v + 3));
                MemoryUtil.memPutShort(p + 10L, (short) v);
                p += 12L;
            }
        } else {
            for (int i = 0; i < quadCount; i++) {
                int v = order[i] * 4;
                MemoryUtil.memPutInt(p, v);
                MemoryUtil.memPutInt(p + 4L, v + 1);
                MemoryUtil.memPutInt(p + 8L, v + 2);
                MemoryUtil.memPutInt(p + 12L, v + 2);
                MemoryUtil.memPutInt(p + 16L, v + 3);
                MemoryUtil.memPutInt(p + 20L, v);
                p += 24L;
            }
        }
        ((MeshDataIndexBufferAccessor) meshData).createTickController$setIndexBuffer(builder.build());
        return true;
    }

    /**
     * Accepts a differing order only when every difference is at a position whose
     * quads both have a NaN metric; all other positions must match exactly.
     */
    private static boolean sameExceptNaN(int[] expected, int[] order, Vector3f[] centroids, VertexSorting sorting) {
        if (expected.length != order.length) {
            return false;
        }
        try {
            boolean anyNaN = false;
            for (int i = 0; i < order.length; i++) {
                Vector3f e = centroids[expected[i]];
                Vector3f o = centroids[order[i]];
                boolean en = Float.isNaN((float) APPLY_METRIC.invokeExact((Object) sorting, (float) e.x, (float) e.y,
                        (float) e.z));
                boolean on = Float.isNaN((float) APPLY_METRIC.invokeExact((Object) sorting, (float) o.x, (float) o.y,
                        (float) o.z));
                // At each position, both sides must agree on whether the metric is NaN, or the
                // orders are treated as different.
                if (en != on) {
                    return false;
                }
                if (en) {
                    anyNaN = true;
                } else if (expected[i] != order[i]) {
                    return false;
                }
            }
            if (anyNaN) {
                nanTolerated++;
            }
            // True only when at least one NaN position was seen. With none, every position matched
            // exactly, which Arrays.equals would already have accepted.
            return anyNaN;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean selfTest(VertexSorting sorting) {
        if (selfTest < 0) {
            return false;
        }
        if (!selfTestRun(sorting)) {
            return false;
        }
        selfTest = 1;
        return true;
    }

    /** Compares the fast sort with {@code sorting.sort} on deterministic pseudo-random points. */
    private static boolean selfTestRun(VertexSorting sorting) {
        try {
            // The seed carries across sizes, so each size gets different points. They are the same
            // on every run.
            int[] sizes = {7, 64, 777};
            long seed = -7046029254386353131L;
            for (int size : sizes) {
                Vector3f[] vectors = new Vector3f[size];
                for (int i = 0; i < size; i++) {
                    // 64-bit LCG; coarse coordinates produce ties, some z are -0.0.
                    seed = seed * 6364136223846793005L + 1442695040888963407L;
                    // The top 31 bits of the state, always non-negative.
                    int r = (int) (seed >>> 33);
                    // x takes values from -4 to 3.5 in steps of 0.5, and y from -2 to 1.75 in
                    // steps of 0.25. With so few values, equal metrics are common.
                    float x = ((r & 0xf) - 8) * 0.5F;
                    float y = ((r >>> 4 & 0xf) - 8) * 0.25F;
                    // Half of the points get z = -0.0. The rest range from -48 to 46.5 in steps of
                    // 1.5.
                    float z = (r >>> 8 & 1) == 0 ? -0.0F : ((r >>> 9 & 0x3f) - 32) * 1.5F;
                    vectors[i] = new Vector3f(x, y, z);
                }
                int[] expected = sorting.sort(vectors);
                int[] keys = new int[size];
                int[] order = new int[size];
                for (int i = 0; i < size; i++) {
                    Vector3f v = vectors[i];
                    float metric = (float) APPLY_METRIC.invokeExact((Object) sorting, (float) v.x, (float) v.y,
                            (float) v.z);
                    keys[i] = ~(int) TO_COMPARABLE.invokeExact(metric);
                    order[i] = i;
                }
                SORT_INDIRECT.invokeExact(order, keys, true);
                if (!Arrays.equals(expected, order)) {
                    disable("self-test mismatch (size " + size + ")");
                    return false;
                }
            }
            return true;
        } catch (VirtualMachineError e) {
            throw e;
        } catch (Throwable t) {
            disable("self-test failed: " + t);
            return false;
        }
    }

    /**
     * This always sets the shared gate to -1, so any failure stops every sorter kind, including
     * one from a point or ortho test or a live check. Only the first reason is kept and logged.
     */
    private static void disable(String reason) {
        selfTest = -1;
        if (disabledReason == null) {
            disabledReason = reason;
            LOGGER.warn("[CTC] irisBatch.fastQuadSort disabled for this session: {}", reason);
        }
    }
}
