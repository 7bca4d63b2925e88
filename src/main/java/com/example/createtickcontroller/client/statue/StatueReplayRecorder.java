/*
 * Records which render types a renderer asked for and copies the vertex bytes written into each
 * returned BufferBuilder into one byte array. The bytes are split into chunks, each tagged with
 * its call, the call that returned the builder, a vertex count and a format. When serving,
 * getBuffer hands out builders backed by a shared static pool, one per render type; as an
 * observer, another source serves and observed() reports each call. collect() diffs every tracked
 * builder's write offset and vertex count against its last snapshot. finish() freezes the arrays
 * into a Rec that sameAs can compare, and the first failure reason is kept in fail.
 */
package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.mixin.client.StatueBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.StatueByteBufferBuilderAccessor;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.lwjgl.system.MemoryUtil;

/**
 * Records the buffer calls and the vertex bytes written to the returned builders, either by
 * serving pooled builders itself or by observing calls made on another source.
 */
final class StatueReplayRecorder implements MultiBufferSource {
    /** A finished recording: the calls made and the vertex chunks committed for them. */
    static final class Rec {
        /**
         * Render types in call order; an index into this array is the call id that cCall and
         * cHandle hold.
         */
        RenderType[] calls;
        boolean[] direct;
        int callN;
        /**
         * Parallel per-chunk arrays: the latest call when the chunk was collected, the call that
         * returned its builder, its vertex count and its byte offset in data.
         */
        int[] cCall, cHandle, cVerts, cOff;
        VertexFormat[] cFormat;
        /**
         * Vertices reported through onBeginVertex on the builder while this chunk was being
         * written.
         */
        int[] cNonPush;
        /** Iris expectations per chunk (-1 when not sampled). */
        int[] cIrisCount, cPending, cSkip;
        int chunkN, bytes;
        byte[] data;
        String fail;

        /**
         * Only two successful recordings can match; render types and formats are compared by
         * identity, and cOff and the Iris fields are left out of the comparison.
         */
        boolean sameAs(Rec o) {
            if (o == null || fail != null || o.fail != null
                    || callN != o.callN || chunkN != o.chunkN || bytes != o.bytes) return false;
            for (int i = 0; i < callN; i++)
                if (calls[i] != o.calls[i] || direct[i] != o.direct[i]) return false;
            for (int i = 0; i < chunkN; i++)
                if (cCall[i] != o.cCall[i] || cHandle[i] != o.cHandle[i] || cVerts[i] != o.cVerts[i]
                        || cFormat[i] != o.cFormat[i] || cNonPush[i] != o.cNonPush[i]) return false;
            // The range form compares only the used prefix of each data array, ignoring spare
            // capacity.
            return Arrays.equals(data, 0, bytes, o.data, 0, o.bytes);
        }

        /**
         * Sum of the vertex counts of all chunks.
         */
        int vertices() {
            int n = 0;
            for (int i = 0; i < chunkN; i++) n += cVerts[i];
            return n;
        }
    }

    /**
     * Static and shared by every recorder; getBuffer appends a 16 KiB block only when all blocks
     * are already taken.
     */
    private static final List<ByteBufferBuilder> POOL = new ArrayList<>();
    /** Per format, the bytes of a vertex that belong to no element. */
    private static final IdentityHashMap<VertexFormat, boolean[]> PADDING =
            new IdentityHashMap<>();
    /** The pooled builder handed out for each render type. */
    private final IdentityHashMap<RenderType, BufferBuilder> own =
            new IdentityHashMap<>();
    /**
     * Index of the next pool block this recorder will take.
     */
    private int poolUsed;

    /**
     * Tracked builders; this and the arrays below are indexed by the same slot and are grown
     * together in track.
     */
    private BufferBuilder[] bs = new BufferBuilder[8];
    /**
     * Write offset in the builder's byte buffer at its last collection; the next chunk's length is
     * measured from here.
     */
    private int[] lastOff = new int[8];
    /** The committed-vertex count at each builder's last collection. */
    private int[] lastVerts = new int[8];
    /**
     * The call that most recently returned this builder.
     */
    private int[] handle = new int[8];
    /** Vertices begun on each builder since it was (re)tracked. */
    private int[] nonPush = new int[8];
    /** Vertices begun on each builder since its last committed chunk. */
    private int[] chunkNonPush = new int[8];
    /**
     * Set once a builder is seen not building; collect skips it until a call returns it again and
     * reset takes a fresh snapshot.
     */
    private boolean[] dead = new boolean[8];
    private int bn;

    private RenderType[] calls = new RenderType[16];
    private boolean[] callDirect = new boolean[16];
    private int callN;

    private int[] cCall = new int[16], cHandle = new int[16], cVerts = new int[16], cOff = new int[16];
    private VertexFormat[] cFormat = new VertexFormat[16];
    private int[] cNonPush = new int[16];
    private int[] cIrisCount = new int[16], cPending = new int[16], cSkip = new int[16];
    private int chunkN;
    /**
     * Concatenated vertex bytes of all chunks; grows on demand in collect.
     */
    private byte[] data = new byte[32 * 1024];
    private int bytes;
    /**
     * Only the first failure is kept: every setter checks for null first.
     */
    String fail;
    /** Only records calls reported through observed(); never serves buffers itself. */
    private final boolean observe;

    StatueReplayRecorder() {
        this(false);
    }

    StatueReplayRecorder(boolean observe) {
        this.observe = observe;
    }

    boolean isObserver() {
        return observe;
    }

    /**
     * When serving, getBuffer has just appended its call at callN - 1, so the direct flag lands on
     * that call.
     */
    VertexConsumer getBufferDirect(RenderType type, boolean direct) {
        VertexConsumer vc = getBuffer(type);
        if (direct && callN > 0) callDirect[callN - 1] = true;
        return vc;
    }

    /** Collects whatever was written since the last collection. */
    void head() {
        collect();
    }

    /** Records a call made on another source and the consumer it returned. */
    void observed(RenderType type, boolean direct, VertexConsumer vc) {
        if (callN == calls.length) {
            calls = Arrays.copyOf(calls, callN * 2);
            callDirect = Arrays.copyOf(callDirect, callN * 2);
        }
        int call = callN;
        calls[callN] = type;
        callDirect[callN] = direct;
        callN++;
        // Builders that finished since the last check are marked dead, so trackReturned
        // re-snapshots one that comes back instead of diffing against stale offsets.
        for (int i = 0; i < bn; i++)
            if (!dead[i] && !((StatueBufferBuilderAccessor) bs[i]).createTickController$statueBuilding())
                dead[i] = true;
        trackReturned(type, call, vc);
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // An observer serves nothing: it records a failure and returns null without adding a call.
        if (observe) {
            if (fail == null) fail = "observer used as a source";
            return null;
        }
        // Collecting first attributes everything written so far to the previous call, because
        // collect tags chunks with callN - 1.
        collect();
        if (callN == calls.length) {
            calls = Arrays.copyOf(calls, callN * 2);
            callDirect = Arrays.copyOf(callDirect, callN * 2);
        }
        int call = callN;
        calls[callN] = type;
        callDirect[callN] = false;
        callN++;
        // One builder per render type per recording, so a repeated request returns the same
        // builder and trackReturned only updates its handle.
        BufferBuilder b = own.get(type);
        if (b == null) {
            if (POOL.size() <= poolUsed) POOL.add(new ByteBufferBuilder(16 * 1024));
            ByteBufferBuilder bytes = POOL.get(poolUsed++);
            bytes.clear(); // capacity kept, offset zeroed
            b = new BufferBuilder(bytes, type.mode(), type.format());
            own.put(type, b);
        }

        VertexConsumer vc = b;
        trackReturned(type, call, vc);
        return vc;
    }

    // Tracks the builder a call returned; any other consumer fails the recording.
    private void trackReturned(RenderType type, int call, VertexConsumer vc) {
        if (vc instanceof BufferBuilder b) {
            // Anything but QUADS sets fail, but the builder is still tracked.
            if (type.mode() != VertexFormat.Mode.QUADS && fail == null) fail = "mode " + type.mode();
            // A new builder is tracked from its current offset, and a dead one is re-snapshotted;
            // a live one keeps its snapshot, so bytes not yet collected are still picked up.
            int i = indexOf(b);
            if (i < 0) i = track(b);
            else if (dead[i]) reset(i, b);
            handle[i] = call;
            return;
        }
        if (fail == null) fail = "consumer " + (vc == null ? "null" : vc.getClass().getSimpleName());
    }

    private int indexOf(BufferBuilder b) {
        for (int i = 0; i < bn; i++)
            if (bs[i] == b) return i;
        return -1;
    }

    private int track(BufferBuilder b) {
        // Doubles all seven slot arrays together so their indexes stay aligned.
        if (bn == bs.length) {
            int n = bn * 2;
            bs = Arrays.copyOf(bs, n);
            lastOff = Arrays.copyOf(lastOff, n);
            lastVerts = Arrays.copyOf(lastVerts, n);
            handle = Arrays.copyOf(handle, n);
            nonPush = Arrays.copyOf(nonPush, n);
            chunkNonPush = Arrays.copyOf(chunkNonPush, n);
            dead = Arrays.copyOf(dead, n);
        }
        int i = bn++;
        reset(i, b);
        return i;
    }

    /**
     * Snapshotting the current offset and vertex count means bytes written before tracking are
     * never recorded.
     */
    private void reset(int i, BufferBuilder b) {
        StatueBufferBuilderAccessor a = (StatueBufferBuilderAccessor) b;
        bs[i] = b;
        dead[i] = false;
        lastOff[i] = ((StatueByteBufferBuilderAccessor) a.createTickController$statueBuffer())
                .createTickController$statueWriteOffset();
        lastVerts[i] = a.createTickController$statueVertices();
        nonPush[i] = 0;
        chunkNonPush[i] = 0;
    }

    void trackForTest(BufferBuilder b) {
        track(b);
    }

    /**
     * Returns -1 for a builder that is not tracked.
     */
    int nonPushOf(BufferBuilder b) {
        int i = indexOf(b);
        return i < 0 ? -1 : nonPush[i];
    }

    /** Counts a vertex begun on a tracked builder. */
    void onBeginVertex(Object vc) {
        // Scans the tracked builders by identity; a consumer that is not tracked is ignored.
        for (int i = 0; i < bn; i++)
            if (bs[i] == vc) {
                nonPush[i]++;
                chunkNonPush[i]++;
                return;
            }
    }

    /** Pull out anything written since the last commit. */
    void collect() {
        // Chunks are tagged with a call index, so nothing is collected before the first call.
        if (callN == 0) return;
        int call = callN - 1;
        for (int i = 0; i < bn; i++) {
            if (dead[i]) continue;
            StatueBufferBuilderAccessor a = (StatueBufferBuilderAccessor) bs[i];
            if (!a.createTickController$statueBuilding()) {
                // The builder has finished since it was handed out.
                dead[i] = true;
                continue;
            }
            StatueByteBufferBuilderAccessor ba =
                    (StatueByteBufferBuilderAccessor) a.createTickController$statueBuffer();
            int off = ba.createTickController$statueWriteOffset();
            int verts = a.createTickController$statueVertices();
            // A builder with no new bytes and no new vertices yields no chunk.
            if (off == lastOff[i] && verts == lastVerts[i]) continue;
            int stride = a.createTickController$statueVertexSize();
            // n and len are the new vertices and bytes since the last snapshot; with stride 32 and
            // n = 4, len must be exactly 128.
            int n = verts - lastVerts[i];
            int len = off - lastOff[i];
            VertexFormat fmt = a.createTickController$statueFormat();
            // True when the builder writes a format other than the one of the render type that
            // returned it, compared by identity.
            boolean extending = fmt != calls[handle[i]].format();
            // Elements still pending make the last vertex partial, unless the format was
            // extended, only Iris-computed elements are pending and vertices were begun.
            int pending = a.createTickController$statueElementsToFill();
            // For example, pending bits that are all Iris bits on an extending builder, with at
            // least one vertex begun, do not count as partial; any other pending bit does.
            boolean partial = pending != 0 && (!extending
                    || (pending & ~StatueReplayRecorder.irisPending(fmt)) != 0
                    || chunkNonPush[i] <= 0);
            // A mismatch still advances the snapshot, so later writes on this builder are diffed
            // from here rather than re-reporting these bytes.
            if (n <= 0 || len != n * stride || partial) {
                if (fail == null)
                    fail = n > 0 && len == n * stride
                            ? "partial vertex (" + shortType(handle[i]) + ", vertex-by-vertex "
                                    + chunkNonPush[i] + "/" + n + ")"
                            : "byte count";
                lastOff[i] = off;
                lastVerts[i] = verts;
                continue;
            }

            if (chunkN == cCall.length) {
                int m = chunkN * 2;
                cCall = Arrays.copyOf(cCall, m);
                cHandle = Arrays.copyOf(cHandle, m);
                cVerts = Arrays.copyOf(cVerts, m);
                cOff = Arrays.copyOf(cOff, m);
                cFormat = Arrays.copyOf(cFormat, m);
                cNonPush = Arrays.copyOf(cNonPush, m);
                cIrisCount = Arrays.copyOf(cIrisCount, m);
                cPending = Arrays.copyOf(cPending, m);
                cSkip = Arrays.copyOf(cSkip, m);
            }
            // Grows to at least double, or to the exact size needed if that is larger.
            if (bytes + len > data.length)
                data = Arrays.copyOf(data, Math.max(data.length * 2, bytes + len));
            // Reads len bytes of off-heap memory starting at the previous write offset; the
            // absolute get leaves the view's position untouched.
            long src = ba.createTickController$statuePointer() + lastOff[i];
            java.nio.ByteBuffer chunk = MemoryUtil.memByteBuffer(src, len);
            chunk.get(0, data, bytes, len);
            // Padding bytes hold whatever was left in memory, so zero them before comparing.
            zeroPadding(data, bytes, n, fmt);
            // Iris-computed elements are zeroed in the last quad, or in every vertex when
            // the count is not a multiple of four.
            if (extending && chunkNonPush[i] > 0) {
                // With n = 8 and stride 48, only the last quad is zeroed, starting at bytes + 192.
                if ((n & 3) == 0) {
                    zeroIrisComputed(data, bytes + (n - 4) * stride, 4, fmt);
                } else {
                    zeroIrisComputed(data, bytes, n, fmt);
                }
            }
            // Iris expectations are sampled only when serving an extending builder; otherwise -1
            // marks them unsampled.
            cIrisCount[chunkN] = observe || !extending
                    ? -1 : StatueReplay.irisVertexCount(bs[i]);
            cSkip[chunkN] = observe || !extending
                    ? -1 : StatueReplay.irisSkip(bs[i]);
            cPending[chunkN] = pending;
            cCall[chunkN] = call;
            cHandle[chunkN] = handle[i];
            cVerts[chunkN] = n;
            cOff[chunkN] = bytes;
            cFormat[chunkN] = fmt;
            cNonPush[chunkN] = chunkNonPush[i];
            chunkN++;
            bytes += len;
            // Only the per-chunk count restarts; nonPush keeps counting since tracking.
            chunkNonPush[i] = 0;
            lastOff[i] = off;
            lastVerts[i] = verts;
        }
    }

    private String shortType(int call) {
        String t = call >= 0 && call < callN ? String.valueOf(calls[call]) : "?";
        // Takes the text between the first '[' and the next ':' in the render type's string, or up
        // to 40 characters when no ':' follows; with no '[' after index 0 the whole string is
        // used.
        int start = t.indexOf('['), end = t.indexOf(':', start + 1);
        String name = start > 0 ? t.substring(start + 1, end > start ? end : Math.min(t.length(), start + 40)) : t;
        // Appends up to 60 characters of a texture description when one is present, in either
        // capitalisation.
        int tex = t.indexOf("texture[");
        if (tex < 0) tex = t.indexOf("Texture[");
        if (tex >= 0) name += " " + t.substring(tex, Math.min(t.length(), tex + 60));
        return name;
    }

    /**
     * Collects the last writes, then copies every array trimmed to its used length, so the Rec
     * stays valid after the pool is cleared.
     */
    Rec finish() {
        collect();
        Rec r = new Rec();
        r.calls = Arrays.copyOf(calls, callN);
        r.direct = Arrays.copyOf(callDirect, callN);
        r.callN = callN;
        r.cCall = Arrays.copyOf(cCall, chunkN);
        r.cHandle = Arrays.copyOf(cHandle, chunkN);
        r.cVerts = Arrays.copyOf(cVerts, chunkN);
        r.cOff = Arrays.copyOf(cOff, chunkN);
        r.cFormat = Arrays.copyOf(cFormat, chunkN);
        r.cNonPush = Arrays.copyOf(cNonPush, chunkN);
        r.cIrisCount = Arrays.copyOf(cIrisCount, chunkN);
        r.cPending = Arrays.copyOf(cPending, chunkN);
        r.cSkip = Arrays.copyOf(cSkip, chunkN);
        r.chunkN = chunkN;
        r.data = Arrays.copyOf(data, bytes);
        r.bytes = bytes;
        r.fail = fail;
        if (!observe) {
            // Clears only the blocks this recorder took and forgets its per-type builders; an
            // observer never owned any.
            for (int i = 0; i < poolUsed && i < POOL.size(); i++) POOL.get(i).clear();
            own.clear();
        }
        return r;
    }

    // The Iris-computed elements of each format, as {byteOffset, byteSize} pairs, found by name.
    private static final IdentityHashMap<VertexFormat, int[]> IRIS_COMPUTED =
            new IdentityHashMap<>();

    /** {offset,size,...,pending bit-mask at [4]}. */
    private static int[] irisComputed(VertexFormat fmt) {
        // Cached per format by identity, so the element names are scanned once per format.
        int[] r = IRIS_COMPUTED.get(fmt);
        if (r != null) {
            return r;
        }
        List<String> names = fmt.getElementAttributeNames();
        List<VertexFormatElement> els = fmt.getElements();
        // out[0..3] hold at most two {offset, size} pairs; an unused pair stays {0, 0}, so
        // zeroIrisComputed writes nothing for it.
        int[] out = new int[5];
        int k = 0, mask = 0;
        for (int i = 0; i < els.size() && i < names.size(); i++) {
            String nm = names.get(i);
            // k < 4 caps the scan at two matching elements.
            if (("mc_midTexCoord".equals(nm) || "at_tangent".equals(nm)) && k < 4) {
                out[k++] = fmt.getOffset(els.get(i));
                out[k++] = els.get(i).byteSize();
                // The OR of the element masks is compared with the builder's elements-to-fill bits
                // in collect.
                mask |= els.get(i).mask();
            }
        }
        out[4] = mask;
        IRIS_COMPUTED.put(fmt, out);
        return out;
    }

    /** The element mask of a format's Iris-computed elements. */
    static int irisPending(VertexFormat fmt) {
        return irisComputed(fmt)[4];
    }

    private static void zeroIrisComputed(byte[] bytes, int at, int verts, VertexFormat fmt) {
        int[] r = irisComputed(fmt);
        // The format's vertex size is the stride, so at must point at the first vertex to zero.
        int size = fmt.getVertexSize();
        for (int v = 0; v < verts; v++)
            // Stride two over the {offset, size} pairs.
            for (int k = 0; k < 4; k += 2)
                for (int b = 0; b < r[k + 1]; b++)
                    bytes[at + v * size + r[k] + b] = 0;
    }

    private static void zeroPadding(byte[] bytes, int at, int verts, VertexFormat fmt) {
        boolean[] pad = PADDING.get(fmt);
        // Built once per format: each byte starts as padding and every element's byte range is
        // then cleared; offsets outside the vertex are ignored.
        if (pad == null) {
            int size = fmt.getVertexSize();
            pad = new boolean[size];
            Arrays.fill(pad, true);
            for (VertexFormatElement e : fmt.getElements()) {
                int off = fmt.getOffset(e);
                for (int i = 0; i < e.byteSize(); i++)
                    if (off >= 0 && off + i < size) pad[off + i] = false;
            }

            boolean any = false;
            for (boolean p : pad) any |= p;
            // A format with no padding is cached as an empty array so later calls return at once.
            if (!any) pad = new boolean[0];
            PADDING.put(fmt, pad);
        }
        if (pad.length == 0) return;
        int size = pad.length;
        for (int v = 0; v < verts; v++)
            for (int i = 0; i < size; i++)
                if (pad[i]) bytes[at + v * size + i] = 0;
    }

    static int poolSize() {
        return POOL.size();
    }

    /** Frees the off-heap blocks, cleared or not. */
    static void releasePool() {
        // Each block is closed on its own, and a throwing close is swallowed so the rest still get
        // freed before the list is emptied.
        for (ByteBufferBuilder b : POOL) {
            try {
                b.close();
            } catch (Throwable ignored) {
            }
        }
        POOL.clear();
    }
}
