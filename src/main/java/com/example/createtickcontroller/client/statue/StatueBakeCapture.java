/*
 * Collects vertices written through getBuffer into one BufferBuilder per RenderType, in first-use
 * order, and records segments: runs of vertices written while one type stayed current. finish
 * builds every mesh, copies its bytes with padding zeroed, and compacts the types that produced
 * data. It also records pairs of types whose segments repeat identical vertex positions and the
 * order segments occurred in. Backing buffers come from a static pool indexed by first-use order,
 * so the i-th type of each capture reuses pool entry i; finish clears those entries and
 * releasePool frees them.
 */
package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.mixin.client.StatueBufferBuilderAccessor;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

final class StatueBakeCapture implements MultiBufferSource {

	/**
	 * Entry i is cleared when a capture's i-th type first appears and again at the end of finish.
	 */
	private static final List<ByteBufferBuilder> POOL = new ArrayList<>();

	private final List<RenderType> types = new ArrayList<>();
	private final List<BufferBuilder> builders = new ArrayList<>();
	private final IdentityHashMap<RenderType, Integer> indexOf = new IdentityHashMap<>();

	/**
	 * Parallel arrays: builder index, start and end vertex count of each segment; an end of -1
	 * marks the open segment.
	 */
	private int[] segType = new int[16];
	private int[] segStart = new int[16];
	private int[] segEnd = new int[16];
	private int segN;
	/**
	 * Builder index of the open segment, -1 before the first call.
	 */
	private int cur = -1;

	/**
	 * First failure reason; later failures do not overwrite it.
	 */
	String fail;

	/**
	 * Repeated calls for the current type return the same builder without a new segment; switching
	 * types closes the open segment and opens one at the new builder's current vertex count, e.g.
	 * A, B, A gives three segments with A's second starting where its first ended.
	 */
	@Override
	public VertexConsumer getBuffer(RenderType type) {
		Integer idx = indexOf.get(type);
		int i;
		if (idx == null) {
			i = types.size();
			if (POOL.size() <= i) POOL.add(new ByteBufferBuilder(1 << 14));
			ByteBufferBuilder bytes = POOL.get(i);
			bytes.clear();
			types.add(type);
			builders.add(new BufferBuilder(bytes, type.mode(), type.format()));
			indexOf.put(type, i);
			StatueBakeTypes.Info info = StatueBakeTypes.info(type);
			// An unsupported render type is recorded as a failure but still captured.
			if (!info.ok && fail == null) fail = info.reason;
		} else {
			i = idx;
		}
		if (i != cur) {
			closeSegment();
			// Arrays double when full, e.g. 16 to 32 entries.
			if (segN == segType.length) {
				int g = segN * 2;
				segType = Arrays.copyOf(segType, g);
				segStart = Arrays.copyOf(segStart, g);
				segEnd = Arrays.copyOf(segEnd, g);
			}
			segType[segN] = i;
			segStart[segN] = vertices(builders.get(i));
			segEnd[segN] = -1;
			segN++;
			cur = i;
		}
		return builders.get(i);
	}

	private static int vertices(BufferBuilder b) {
		return ((StatueBufferBuilderAccessor) (Object) b).createTickController$statueVertices();
	}

	/**
	 * Only the last segment can be open, and only when cur is set.
	 */
	private void closeSegment() {
		if (cur >= 0 && segN > 0 && segEnd[segN - 1] < 0)
			segEnd[segN - 1] = vertices(builders.get(cur));
	}

	/**
	 * Per-type arrays are compacted to the n types that built data; segment arrays refer to those
	 * compacted indices.
	 */
	static final class Result {
		RenderType[] types;
		StatueBakeTypes.Info[] infos;
		byte[][] data;
		int[] vertices;
		int n;
		int[] edgeA, edgeB;
		int edgeN;
		String fail;
		long bytes;

		int[] segSeq;

		/**
		 * True when a type appears in more than one non-empty segment, e.g. order A, B, A.
		 */
		boolean multiSegment;

		int[] sType, sStart, sEnd;
		int sN;

		/**
		 * Two results match only if neither failed and every type, vertex count and byte of data
		 * is equal in the same order.
		 */
		boolean sameAs(Result o) {
			if (o == null || o.n != n || o.fail != null || fail != null) return false;
			for (int i = 0; i < n; i++) {
				if (types[i] != o.types[i] || vertices[i] != o.vertices[i]
						|| !Arrays.equals(data[i], o.data[i])) return false;
			}
			return true;
		}
	}

	/**
	 * Per format, true for every byte of a vertex not covered by any element.
	 */
	private static final IdentityHashMap<VertexFormat, boolean[]> PADDING = new IdentityHashMap<>();

	/**
	 * Call once after capture; it builds every builder and clears the shared pool entries.
	 */
	Result finish() {
		closeSegment();
		Result r = new Result();
		int n = types.size();
		r.types = new RenderType[n];
		r.infos = new StatueBakeTypes.Info[n];
		r.data = new byte[n][];
		r.vertices = new int[n];
		int k = 0;
		// Maps each builder index to its compacted index, or -1 for a builder skipped because of a
		// null mesh, a byte-count mismatch or an exception.
		int[] map = new int[n];
		for (int i = 0; i < n; i++) {
			map[i] = -1;
			MeshData mesh = null;
			try {
				mesh = builders.get(i).build();
				if (mesh == null) continue;
				ByteBuffer vb = mesh.vertexBuffer();
				int verts = mesh.drawState().vertexCount();
				VertexFormat fmt = types.get(i).format();
				byte[] bytes = new byte[vb.remaining()];
				// Absolute bulk get copies from the current position without moving it.
				vb.get(vb.position(), bytes);
				if (bytes.length != verts * fmt.getVertexSize()) {
					if (fail == null) fail = "byte count";
					continue;
				}
				// Zeroed padding keeps the byte comparisons in sameAs independent of whatever the
				// buffer held there.
				zeroPadding(bytes, verts, fmt);
				r.types[k] = types.get(i);
				r.infos[k] = StatueBakeTypes.info(types.get(i));
				r.data[k] = bytes;
				r.vertices[k] = verts;
				r.bytes += bytes.length;
				map[i] = k;
				k++;
			} catch (Throwable t) {
				if (fail == null) fail = "build " + t.getClass().getSimpleName();
			} finally {
				// Each mesh is closed whether or not its copy succeeded.
				if (mesh != null) mesh.close();
			}
		}
		r.n = k;
		for (int i = 0; i < n && i < POOL.size(); i++) POOL.get(i).clear();

		// pairs of segments in different render types that share identical vertex positions
		int[] ea = new int[4], eb = new int[4];
		int en = 0;
		// Compares every later segment of a different type and equal length; each match adds one
		// type pair, so one pair of types can be added more than once.
		for (int a = 0; a < segN; a++) {
			int ta = map[segType[a]];
			int la = segEnd[a] - segStart[a];
			if (ta < 0 || la <= 0) continue;
			for (int b = a + 1; b < segN; b++) {
				int tb = map[segType[b]];
				if (tb < 0 || tb == ta || segEnd[b] - segStart[b] != la) continue;
				if (!samePositions(r, ta, segStart[a], tb, segStart[b], la)) continue;
				if (en == ea.length) { ea = Arrays.copyOf(ea, en * 2); eb = Arrays.copyOf(eb, en * 2); }
				ea[en] = ta; eb[en] = tb; en++;
			}
		}

		int[] seq = new int[segN];
		int sn = 0;
		r.sType = new int[segN]; r.sStart = new int[segN]; r.sEnd = new int[segN];
		for (int a = 0; a < segN; a++) {
			int ta = map[segType[a]];
			if (ta < 0 || segEnd[a] - segStart[a] <= 0) continue;
			for (int b = 0; b < sn; b++) if (seq[b] == ta) r.multiSegment = true;
			r.sType[sn] = ta; r.sStart[sn] = segStart[a]; r.sEnd[sn] = segEnd[a];
			seq[sn++] = ta;
		}
		r.sN = sn;
		r.segSeq = Arrays.copyOf(seq, sn);

		r.edgeA = ea; r.edgeB = eb; r.edgeN = en;
		r.fail = fail;
		return r;
	}

	private static boolean samePositions(Result r, int ta, int va, int tb, int vb, int count) {
		int sa = r.types[ta].format().getVertexSize();
		int sb = r.types[tb].format().getVertexSize();
		byte[] da = r.data[ta], db = r.data[tb];
		for (int v = 0; v < count; v++) {
			int oa = (va + v) * sa, ob = (vb + v) * sb;
			// Only the first 12 bytes of each vertex are compared.
			for (int i = 0; i < 12; i++) if (da[oa + i] != db[ob + i]) return false;
		}
		return true;
	}

	private static void zeroPadding(byte[] bytes, int verts, VertexFormat fmt) {
		boolean[] pad = PADDING.get(fmt);
		if (pad == null) {
			int size = fmt.getVertexSize();
			pad = new boolean[size];
			Arrays.fill(pad, true);
			for (VertexFormatElement e : fmt.getElements()) {
				int off = fmt.getOffset(e);
				for (int i = 0; i < e.byteSize(); i++) if (off + i < size) pad[off + i] = false;
			}
			PADDING.put(fmt, pad);
		}
		int size = pad.length;
		boolean any = false;
		for (boolean p : pad) any |= p;
		// Formats without padding skip the byte pass.
		if (!any) return;
		for (int v = 0; v < verts; v++)
			for (int i = 0; i < size; i++) if (pad[i]) bytes[v * size + i] = 0;
	}

	static int poolSize() { return POOL.size(); }

	/**
	 * After this the next capture allocates new buffers.
	 */
	static void releasePool() {
		for (ByteBufferBuilder b : POOL) {
			try { b.close(); } catch (Throwable ignored) {}
		}
		POOL.clear();
	}
}
