package com.example.createtickcontroller.client.statue;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import org.joml.Intersectionf;
import org.joml.Vector3f;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL15C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;

/**
 * Baked vertex data of many entries packed into one VAO/VBO per
 * (type, region, origin). Selected slots are drawn as merged base-vertex
 * runs; sorted types draw through a per-slot sorted index buffer.
 */
final class StatueBakeBucket {

	/** One entry's vertex data inside the bucket. */
	static final class Slot {
		final StatueBakeBucket bucket;
		final StatueBakeEntry owner;
		final byte[] data;
		final int vertices;
		int base;
		boolean live = true;
		int visFrame = -1;
		/**
		 * A slot is selected for a draw when sel equals the serial passed to draw.
		 */
		int sel = -1;
		int drawn = -1;
		boolean fixed;
		boolean inject;
		boolean defer;
		int[] ranges; // start/end vertex pairs; null = the whole slot
		int idxOffset;
		int sortGen = -1;
		private float[] positions;
		// Last quad order; kept only while the slot is a single range.
		int[] lastOrder;
		boolean idxUploaded;

		/**
		 * Vertex positions (x, y, z per vertex), decoded from the data on
		 * first use.
		 */
		float[] positions() {
			if (positions == null) {
				int stride = bucket.info.type.format().getVertexSize();
				java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(data)
						.order(java.nio.ByteOrder.LITTLE_ENDIAN);
				positions = new float[vertices * 3];
				for (int v = 0; v < vertices; v++) {
					// Position is read as the first three little-endian floats of each vertex.
					positions[v * 3] = bb.getFloat(v * stride);
					positions[v * 3 + 1] = bb.getFloat(v * stride + 4);
					positions[v * 3 + 2] = bb.getFloat(v * stride + 8);
				}
			}
			return positions;
		}

		Slot(StatueBakeBucket bucket, StatueBakeEntry owner, byte[] data, int vertices) {
			this.bucket = bucket;
			this.owner = owner;
			this.data = data;
			this.vertices = vertices;
		}
	}

	final StatueBakeTypes.Info info;
	final long region;
	final double ox, oy, oz;
	final List<Slot> slots = new ArrayList<>();
	final boolean sorted;
	boolean dirty;
	int vao = -1;
	int vbo = -1;
	long gpuBytes;
	int liveSlots;

	int visFrame = -1;
	int sel = -1;

	// Shared scratch arrays for multi-draw runs.
	private static IntBuffer counts = MemoryUtil.memAllocInt(256);
	private static IntBuffer bases = MemoryUtil.memAllocInt(256);
	private static PointerBuffer offsets = MemoryUtil.memAllocPointer(256);

	/** Live GPU bytes across all buckets. */
	static long totalGpuBytes;

	/** Diagnostic counter. */
	static int rebuilds;
	private long capBytes, usedBytes, deadBytes;
	private int vertsUsed, idxUsed, idxCap;

	StatueBakeBucket(StatueBakeTypes.Info info, long region, double ox, double oy, double oz) {
		this.info = info;
		this.region = region;
		this.ox = ox;
		this.oy = oy;
		this.oz = oz;
		this.sorted = info.type.sortOnUpload();
	}

	/** Disables in-place appends and growth headroom. */
	static final boolean DEBUG_NO_APPEND = Boolean.getBoolean("ctc.statueBake.debugNoAppend");

	Slot add(StatueBakeEntry owner, byte[] data, int vertices) {
		Slot s = new Slot(this, owner, data, vertices);
		slots.add(s);
		liveSlots++;
		// Append in place when a buffer exists and no rebuild is pending;
		// otherwise mark the bucket for a rebuild.
		if (vao <= 0 || dirty || DEBUG_NO_APPEND) dirty = true;
		else toAppend.add(s);
		return s;
	}

	void remove(Slot s) {
		// Removing a slot twice has no effect.
		if (!s.live) return;
		s.live = false;
		liveSlots--;
		deadBytes += s.data.length;
		// Dead slots are dropped at the next rebuild, forced once they
		// outweigh the live data.
		if (DEBUG_NO_APPEND || deadBytes * 2 > usedBytes) dirty = true;
	}

	private final List<Slot> toAppend = new ArrayList<>();
	/** Diagnostic counters. */
	static int appends;
	static long rangeDraws;

	/**
	 * Uploads pending appends into the buffer's headroom, or rebuilds when the
	 * bucket is dirty or out of room.
	 */
	private void sync() {
		if (dirty || (vao <= 0 && !toAppend.isEmpty())) {
			rebuild();
			return;
		}
		if (toAppend.isEmpty()) return;
		long bytes = 0;
		int idx = 0;
		for (Slot s : toAppend) {
			bytes += s.data.length;
			// Four vertices and six indices per quad: 100 vertices give 150 indices, and a
			// trailing partial quad adds none.
			idx += s.vertices / 4 * 6;
		}
		// && binds before ||, so index capacity only matters for sorted buckets.
		if (usedBytes + bytes > capBytes || sorted && idxUsed + idx > idxCap) {
			rebuild();
			return;
		}
		// Drop BufferUploader's cached state before touching GL buffers directly.
		com.mojang.blaze3d.vertex.BufferUploader.invalidate();
		GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
		// Stage all pending slots into one upload.
		java.nio.ByteBuffer buf = MemoryUtil.memAlloc((int) bytes);
		try {
			for (Slot s : toAppend) {
				s.base = vertsUsed;
				s.idxOffset = idxUsed;
				// -1 never equals the bucket's sortGen, which starts at 0 and is only incremented.
				s.sortGen = -1; // new index block: sort and upload again
				s.idxUploaded = false;
				vertsUsed += s.vertices;
				idxUsed += s.vertices / 4 * 6;
				buf.put(s.data);
			}
			buf.flip();
			// Appends go right after the used bytes. s.base taken from vertsUsed matches this
			// offset only while usedBytes equals vertsUsed times the vertex size.
			GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, usedBytes, buf);
		} finally {
			MemoryUtil.memFree(buf);
		}
		usedBytes += bytes;
		toAppend.clear();
		appends++;
	}

	/** Reupload dropping dead slots; the buffer keeps growth headroom for appends. */
	private void rebuild() {
		// Pending slots are already in slots, so this rebuild uploads them.
		toAppend.clear(); // absorbed into this rebuild
		slots.removeIf(s -> !s.live);
		long total = 0;
		for (Slot s : slots) total += s.data.length;
		dirty = false;
		rebuilds++;
		// memAlloc takes an int size, so more than Integer.MAX_VALUE bytes cannot be staged. The
		// bucket is released instead, as when it is empty.
		if (total == 0 || total > Integer.MAX_VALUE) {
			release();
			return;
		}
		VertexFormat format = info.type.format();
		// Drop BufferUploader's cached GL state before touching VAO/VBO bindings.
		com.mojang.blaze3d.vertex.BufferUploader.invalidate();
		if (vao <= 0) {
			vao = GlStateManager._glGenVertexArrays();
			vbo = GlStateManager._glGenBuffers();
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
			// Attribute state is set only for a new VAO. Later rebuilds reallocate the same vbo
			// name with glBufferData, so the VAO's bindings stay valid.
			format.setupBufferState();
		} else {
			GlStateManager._glBindVertexArray(vao);
			GlStateManager._glBindBuffer(GL15C.GL_ARRAY_BUFFER, vbo);
		}
		java.nio.ByteBuffer buf = MemoryUtil.memAlloc((int) total);
		int bases = 0, idx = 0;
		try {
			for (Slot s : slots) {
				s.base = bases;
				s.idxOffset = idx;
				s.sortGen = -1;
				s.idxUploaded = false;
				idx += s.vertices / 4 * 6;
				buf.put(s.data);
				bases += s.vertices;
			}
			buf.flip();
			// Headroom for in-place appends, none when appends are disabled.
			capBytes = DEBUG_NO_APPEND ? total : total + Math.max(total / 2, 16 * 1024);
			GL15C.glBufferData(GL15C.GL_ARRAY_BUFFER, capBytes, GL15C.GL_STATIC_DRAW);
			GL15C.glBufferSubData(GL15C.GL_ARRAY_BUFFER, 0, buf);
			usedBytes = total;
			deadBytes = 0;
			vertsUsed = bases;
		} finally {
			MemoryUtil.memFree(buf);
		}
		idxUsed = idx;
		// Sorted buckets draw through their own index buffer, filled per slot
		// with the sorted quad order.
		if (sorted) {
			if (ibo <= 0) ibo = GlStateManager._glGenBuffers();
			GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ibo);
			// The same headroom rule applies to indices: 1,000 indices give a capacity of 5,096.
			idxCap = DEBUG_NO_APPEND ? idx : idx + Math.max(idx / 2, 4096);
			// Four bytes per unsigned int index.
			GL15C.glBufferData(GL15C.GL_ELEMENT_ARRAY_BUFFER, (long) idxCap * 4, GL15C.GL_DYNAMIC_DRAW);
			sortGen++; // slot offsets moved: re-sort + re-upload once
			// This bit pattern is not expected to match a real offset, so the next updateOffset
			// bumps sortGen and records the actual offset.
			lastOffX = lastOffY = lastOffZ = 1;
		}
		// Counts the vertex buffer's capacity only, not the used bytes or the index buffer.
		totalGpuBytes += capBytes - gpuBytes;
		gpuBytes = capBytes;
	}

	void ensureBuilt() { sync(); }

	/**
	 * Draws this frame's selected slots as merged base-vertex runs. Sorted
	 * buckets draw through their index buffer instead. Returns draw calls
	 * issued (0/1).
	 */
	int draw(int serial, int frame, double camX, double camY, double camZ) {
		sync();
		if (vao <= 0) return 0;
		if (sorted && !DEBUG_NO_SORT) return drawSorted(serial, frame, camX, camY, camZ);
		counts.clear();
		bases.clear();
		offsets.clear();
		int runs = 0;
		int maxIdx = 0;
		int runStart = -1;
		int runVerts = 0;
		// Contiguous selected slots merge into one base-vertex run.
		for (Slot s : slots) {
			// Checking drawn against frame stops a slot from being drawn twice in one frame.
			if (s.sel != serial || !s.live || s.drawn == frame) continue;
			s.drawn = frame;
			// Rebuilds and appends place slots in list order, so list neighbours whose vertices
			// touch merge into one run.
			if (runStart >= 0 && runStart + runVerts == s.base) {
				runVerts += s.vertices;
				continue;
			}
			if (runStart >= 0) {
				maxIdx = Math.max(maxIdx, putRun(runs++, runStart, runVerts));
			}
			runStart = s.base;
			runVerts = s.vertices;
		}
		if (runStart >= 0) {
			maxIdx = Math.max(maxIdx, putRun(runs++, runStart, runVerts));
		}
		if (runs == 0) return 0;
		com.mojang.blaze3d.vertex.BufferUploader.invalidate();
		GlStateManager._glBindVertexArray(vao);
		// Shared sequential quad index buffer, sized for the longest run.
		com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer seq =
				com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(
						com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS);
		// Every run reads the shared indices from offset 0 and is shifted by its base vertex, so
		// the buffer only has to cover the largest run.
		seq.bind(maxIdx);
		int type = seq.type().asGLType;
		counts.position(0).limit(runs);
		bases.position(0).limit(runs);
		offsets.position(0).limit(runs);
		// A single run skips the multi-draw.
		if (runs == 1) {
			GL32C.glDrawElementsBaseVertex(GL11C.GL_TRIANGLES, counts.get(0), type, 0L, bases.get(0));
		} else {
			GL32C.glMultiDrawElementsBaseVertex(GL11C.GL_TRIANGLES, counts, type, offsets, bases);
		}
		StatueBake.drawnRanges += runs;
		return 1;
	}

	/**
	 * Draws vertices [start, end) of one slot; sorted buckets use the slot's
	 * sorted indices. Returns draw calls issued (0/1).
	 */
	int drawRange(Slot s, int start, int end, double camX, double camY, double camZ) {
		sync();
		if (vao <= 0 || !s.live || end <= start) return 0;
		com.mojang.blaze3d.vertex.BufferUploader.invalidate();
		GlStateManager._glBindVertexArray(vao);
		rangeDraws++;
		if (sorted && !DEBUG_NO_SORT && ibo > 0) {
			GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ibo);
			updateOffset(camX, camY, camZ);
			ensureSorted(s);
			int within = 0;
			// start must be the start of one of the slot's ranges; within sums the index counts of
			// the ranges before it. With ranges {0, 8, 8, 20} and start 8, within = 8 / 4 * 6 =
			// 12.
			int[] rg = s.ranges != null ? s.ranges : new int[] { 0, s.vertices };
			for (int r = 0; r < rg.length && rg[r] != start; r += 2) {
				within += (rg[r + 1] - rg[r]) / 4 * 6;
			}
			// Byte offset of the range's first index, four bytes per index.
			GL11C.glDrawElements(GL11C.GL_TRIANGLES, (end - start) / 4 * 6,
					GL11C.GL_UNSIGNED_INT, (long) (s.idxOffset + within) * 4);
		} else {
			int idx = (end - start) / 4 * 6;
			com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer seq =
					com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(
							com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS);
			seq.bind(idx);
			GL32C.glDrawElementsBaseVertex(GL11C.GL_TRIANGLES, idx, seq.type().asGLType,
					0L, s.base + start);
		}
		return 1;
	}

	/** Quad order for a vertex range of one slot under the current vertex sorting. */
	static int[] sortRange(Slot s, int start, int end,
			float offX, float offY, float offZ) {
		return sortSlot(s, start, end, offX, offY, offZ,
				com.mojang.blaze3d.systems.RenderSystem.getVertexSorting());
	}

	private static int putRun(int i, int base, int verts) {
		if (i >= counts.capacity()) {
			// Keep the three buffers the same size so one bounds check covers all.
			int cap = counts.capacity() * 2;
			counts = MemoryUtil.memRealloc(counts, cap);
			bases = MemoryUtil.memRealloc(bases, cap);
			offsets = MemoryUtil.memRealloc(offsets, cap);
			// Re-clear so position and limit cover the new capacity.
			counts.clear();
			bases.clear();
			offsets.clear();
		}
		int idx = verts / 4 * 6;
		counts.put(i, idx);
		bases.put(i, base);
		// All runs start at index 0 of the shared sequential buffer; the base vertex selects the
		// slot.
		offsets.put(i, 0L);
		return idx;
	}

	// Index buffer for sorted buckets, re-uploaded per slot when the camera
	// offset or vertex sorting changes.
	private int ibo = -1;
	private static IntBuffer indices = MemoryUtil.memAllocInt(1 << 16);
	// Scratch for packed sort input: x, y, z floats per vertex.
	private static java.nio.ByteBuffer posScratch = MemoryUtil.memAlloc(1 << 14);

	/** Sort diagnostics: full re-sorts vs cache hits. */
	static long sorts, sortReuses;
	/** Packed-vs-full-stride differential checks (first 3000). */
	static long packedChecks, packedDiffs;
	static final boolean DEBUG_NO_SORT = Boolean.getBoolean("ctc.statueBake.debugNoSort");
	/** Kept-order diagnostics: reused orders, cross-checks, mismatches found. */
	static long sortKept, keepChecks, keepDiffs;

	private int sortGen;
	// Raw float bits of the last camera offset.
	private int lastOffX = 1, lastOffY, lastOffZ;
	// The sorting the last offset was taken under; a change forces a re-sort.
	private Object lastSorting;

	private void updateOffset(double camX, double camY, double camZ) {
		// Offsets are compared as float bits. Camera moves too small to change the float do not
		// trigger a re-sort, and -0.0 and 0.0 count as different.
		int fx = Float.floatToRawIntBits((float) (ox - camX));
		int fy = Float.floatToRawIntBits((float) (oy - camY));
		int fz = Float.floatToRawIntBits((float) (oz - camZ));
		Object sorting = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
		// The sorting is compared by reference, so a new instance with equal settings still forces
		// a re-sort.
		if (fx != lastOffX || fy != lastOffY || fz != lastOffZ || sorting != lastSorting) {
			lastSorting = sorting;
			lastOffX = fx;
			lastOffY = fy;
			lastOffZ = fz;
			sortGen++;
		}
	}

	/**
	 * Re-sorts and uploads a slot's indices when the sort generation has moved
	 * on; keeps the previous order when it is still sorted.
	 */
	private void ensureSorted(Slot s) {
		if (s.sortGen == sortGen) {
			sortReuses++;
			return;
		}
		float offX = Float.intBitsToFloat(lastOffX);
		float offY = Float.intBitsToFloat(lastOffY);
		float offZ = Float.intBitsToFloat(lastOffZ);
		com.mojang.blaze3d.vertex.VertexSorting sorting =
				com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
		boolean single = s.ranges == null || s.ranges.length == 2;
		// For a single range under Sodium's distance sorting, the previous
		// order is reused when its keys are still in order.
		int[] kept = null;
		int[] rg = s.ranges != null ? s.ranges : new int[] { 0, s.vertices };
		if (single && s.lastOrder != null && KEEP_OK) {
			int mode = keepMode(sorting);
			if (mode != 0 && stillSorted(s, s.lastOrder, rg[0], offX, offY, offZ,
					sorting, mode == 2)) {
				kept = s.lastOrder;
				if (keepChecks < 3000) {
					// Differential cross-check: the kept order must equal a fresh sort.
					keepChecks++;
					int[] real = sortSlot(s, rg[0], rg[1], offX, offY, offZ, sorting);
					if (!java.util.Arrays.equals(real, kept)) {
						keepDiffs++;
						KEEP_OK = false; // invariant broke: disable the shortcut
						kept = null;
					}
				}
				if (kept != null) {
					sortKept++;
					// Indices already on the GPU: nothing to upload.
					if (s.idxUploaded) {
						s.sortGen = sortGen;
						return;
					}
				}
			}
		}
		// need covers every range of the slot, since all of its indices are rewritten together.
		int need = s.vertices / 4 * 6;
		if (indices.capacity() < need) {
			indices = MemoryUtil.memRealloc(indices, Math.max(need, indices.capacity() * 2));
		}
		indices.clear();
		int base = s.base;
		for (int r = 0; r < rg.length; r += 2) {
			int[] order = kept;
			if (order == null) {
				sorts++;
				order = sortSlot(s, rg[r], rg[r + 1], offX, offY, offZ, sorting);
			}
			// The order is remembered only for a single range. The single check above keeps
			// multi-range slots from reusing a stale order.
			if (rg.length == 2) s.lastOrder = order;
			for (int q : order) {
				// These are absolute vertex indices, because sorted draws use no base vertex. Each
				// quad becomes triangles (v, v+1, v+2) and (v+2, v+3, v). With base 100, range
				// start 0 and q = 3, v = 112 gives 112, 113, 114, 114, 115, 112.
				int v = base + rg[r] + q * 4;
				indices.put(v).put(v + 1).put(v + 2)
						.put(v + 2).put(v + 3).put(v);
			}
		}
		indices.flip();
		GL15C.glBufferSubData(GL15C.GL_ELEMENT_ARRAY_BUFFER, (long) s.idxOffset * 4, indices);
		s.idxUploaded = true;
		s.sortGen = sortGen;
	}

	/** Cleared for the session once a kept order disagrees with a fresh sort. */
	static boolean KEEP_OK = !Boolean.getBoolean("ctc.statueBake.debugNoKeepOrder");
	private static final org.joml.Vector3f CLOSEST = new org.joml.Vector3f();
	private static final MethodHandle SODIUM_METRIC;
	private static final MethodHandle SODIUM_OPTIONS;
	private static final MethodHandle SODIUM_QUALITY;
	private static final MethodHandle SODIUM_CLOSEST;
	private static final Class<?> SODIUM_ORIGIN;
	private static final MethodHandle SODIUM_SORT;
	private static final Class<?> SODIUM_EXT;

	// Optional Sodium hooks, resolved reflectively; null when unavailable.
	static {
		MethodHandle metric = null;
		MethodHandle options = null;
		MethodHandle quality = null;
		MethodHandle closest = null;
		Class<?> origin = null;
		try {
			ClassLoader loader = StatueBakeBucket.class.getClassLoader();
			MethodHandles.Lookup lookup = MethodHandles.publicLookup();
			Class<?> ext = Class.forName(
					"net.caffeinemc.mods.sodium.client.util.sorting.VertexSortingExtended", false, loader);
			origin = Class.forName(
					"net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$SortByDistanceToOrigin",
					false, loader);
			metric = lookup.findVirtual(ext, "applyMetric",
					MethodType.methodType(float.class, float.class, float.class, float.class))
					.asType(MethodType.methodType(float.class, Object.class, float.class, float.class,
							float.class));
			Class<?> mod = Class.forName("net.caffeinemc.mods.sodium.client.SodiumClientMod", false, loader);
			Class<?> opts = Class.forName("net.caffeinemc.mods.sodium.client.gui.SodiumOptions", false, loader);
			Class<?> qualitySettings = Class.forName(
					"net.caffeinemc.mods.sodium.client.gui.SodiumOptions$QualitySettings", false, loader);
			options = lookup.findStatic(mod, "options", MethodType.methodType(opts))
					.asType(MethodType.methodType(Object.class));
			quality = lookup.findGetter(opts, "quality", qualitySettings)
					.asType(MethodType.methodType(Object.class, Object.class));
			closest = lookup.findGetter(qualitySettings, "useClosestPointEntitySort", boolean.class)
					.asType(MethodType.methodType(boolean.class, Object.class));
		} catch (Throwable ignored) {
			// Clearing metric makes keepMode return 0, even when other handles resolved before the
			// failure.
			metric = null;
		}
		SODIUM_METRIC = metric;
		SODIUM_OPTIONS = options;
		SODIUM_QUALITY = quality;
		SODIUM_CLOSEST = closest;
		SODIUM_ORIGIN = origin;
		MethodHandle sort = null;
		Class<?> sortingExt = null;
		// Resolved separately, so the Sodium sort stays usable when the options lookup failed.
		try {
			Class<?> sorters = Class.forName("net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters",
					false, StatueBakeBucket.class.getClassLoader());
			sortingExt = Class.forName("net.caffeinemc.mods.sodium.client.util.sorting.VertexSortingExtended",
					false, StatueBakeBucket.class.getClassLoader());
			sort = MethodHandles.publicLookup().findStatic(sorters, "sort",
					MethodType.methodType(int[].class, ByteBuffer.class, int.class, int.class, sortingExt));
		} catch (Throwable ignored) {
			sort = null;
			sortingExt = null;
		}
		SODIUM_SORT = sort;
		SODIUM_EXT = sortingExt;
	}

	/** 2 = closest-point keys, 1 = centre keys, 0 = no Sodium distance sorting. */
	private static int keepMode(com.mojang.blaze3d.vertex.VertexSorting sorting) {
		if (SODIUM_METRIC == null || SODIUM_ORIGIN == null || !SODIUM_ORIGIN.isInstance(sorting)) return 0;
		try {
			Object opts = SODIUM_OPTIONS.invoke();
			Object quality = SODIUM_QUALITY.invoke(opts);
			// A failure reading Sodium's options turns the kept-order shortcut off for this call.
			return (boolean) SODIUM_CLOSEST.invoke(quality) ? 2 : 1;
		} catch (Throwable t) {
			return 0;
		}
	}

	/** Sodium's metric for the quad starting at vertex v0, as an ordered int key. */
	private static int key(float[] p, int v0, float offX, float offY, float offZ,
			Object sorting, boolean closest) throws Throwable {
		int base = v0 * 3;
		int mid = base + 3;
		int last = base + 6;
		float x0 = p[base] + offX, y0 = p[base + 1] + offY, z0 = p[base + 2] + offZ;
		float x2 = p[last] + offX, y2 = p[last + 1] + offY, z2 = p[last + 2] + offZ;
		float m;
		if (closest) {
			float x1 = p[mid] + offX, y1 = p[mid + 1] + offY, z1 = p[mid + 2] + offZ;
			// Closest point on the quad's rectangle to the origin, with vertex 1 as the shared
			// corner and vertices 0 and 2 as its neighbours. After the offset is added, the origin
			// is the camera.
			Intersectionf.findClosestPointOnRectangle(x1, y1, z1, x0, y0, z0, x2, y2, z2,
					0.0F, 0.0F, 0.0F, CLOSEST);
			// invokeExact needs the call site to match the handle type exactly (float, Object,
			// float, float, float). That is why the handle was widened with asType and the
			// arguments are cast.
			m = (float) SODIUM_METRIC.invokeExact(sorting,
					(float) CLOSEST.x, (float) CLOSEST.y, (float) CLOSEST.z);
		} else {
			m = (float) SODIUM_METRIC.invokeExact(sorting,
					(x0 + x2) * 0.5F, (y0 + y2) * 0.5F, (z0 + z2) * 0.5F);
		}
		int bits = Float.floatToRawIntBits(-m);
		// Turns the bits of -m into an int that orders like the float. For negative values the low
		// 31 bits are flipped, so -2.0 (0xC0000000, becoming 0xBFFFFFFF) compares below -1.0
		// (0xBF800000, becoming 0xC07FFFFF). Negating first makes a larger metric give a smaller
		// key.
		return bits ^ (bits >> 31 & 0x7fff_ffff);
	}

	/** (key,q) non-decreasing under sodium's total order (ties: lower q first). */
	private static boolean stillSorted(Slot s, int[] order, int start, float offX, float offY,
			float offZ, Object sorting, boolean closest) {
		float[] p = s.positions();
		try {
			int prevQ = -1;
			int prevK = 0;
			for (int q : order) {
				int sortKey = key(p, start + q * 4, offX, offY, offZ, sorting, closest);
				if (prevQ >= 0) {
					if (sortKey < prevK || (sortKey == prevK && q < prevQ)) return false;
				}
				prevQ = q;
				prevK = sortKey;
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** Draws the selected slots of a sorted bucket through its index buffer. */
	private int drawSorted(int serial, int frame, double camX, double camY, double camZ) {
		if (ibo <= 0) return 0;
		// Drop BufferUploader's cached GL state before touching raw bindings.
		com.mojang.blaze3d.vertex.BufferUploader.invalidate();
		GlStateManager._glBindVertexArray(vao);
		GlStateManager._glBindBuffer(GL15C.GL_ELEMENT_ARRAY_BUFFER, ibo);
		updateOffset(camX, camY, camZ);
		counts.clear();
		idxOffsets.clear();
		int runs = 0, runStart = -1, runLen = 0;
		for (Slot s : slots) {
			if (s.sel != serial || !s.live || s.drawn == frame) continue;
			s.drawn = frame;
			ensureSorted(s);
			int len = s.vertices / 4 * 6;
			// Index blocks are assigned in slot order, so consecutive selected slots merge into
			// one multi-draw range.
			if (runStart >= 0 && runStart + runLen == s.idxOffset) {
				runLen += len; // contiguous index block: merge into one multi-draw range
				continue;
			}
			if (runStart >= 0) putIdxRun(runs++, runStart, runLen);
			runStart = s.idxOffset;
			runLen = len;
		}
		if (runStart >= 0) putIdxRun(runs++, runStart, runLen);
		if (runs == 0) return 0;
		if (runs == 1) {
			// A single run skips the multi-draw.
			GL11C.glDrawElements(GL11C.GL_TRIANGLES, counts.get(0), GL11C.GL_UNSIGNED_INT,
					idxOffsets.get(0));
		} else {
			counts.position(0).limit(runs);
			idxOffsets.position(0).limit(runs);
			GL14C.glMultiDrawElements(GL11C.GL_TRIANGLES, counts, GL11C.GL_UNSIGNED_INT, idxOffsets);
		}
		StatueBake.drawnRanges += runs;
		return 1;
	}

	private static void putIdxRun(int i, int start, int len) {
		// Grows bases and offsets as well, because putRun checks only counts and relies on all
		// three sharing its capacity.
		if (i >= counts.capacity() || i >= idxOffsets.capacity()) {
			int cap = Math.max(counts.capacity(), idxOffsets.capacity()) * 2;
			counts = MemoryUtil.memRealloc(counts, cap);
			bases = MemoryUtil.memRealloc(bases, cap);
			offsets = MemoryUtil.memRealloc(offsets, cap);
			idxOffsets = MemoryUtil.memRealloc(idxOffsets, cap);
			counts.clear(); // see putRun
			idxOffsets.clear();
		}
		counts.put(i, len);
		// Offsets are in bytes, four per unsigned int index.
		idxOffsets.put(i, (long) start * 4);
	}

	/**
	 * Quad order for a vertex range of a slot: Sodium's sort on packed
	 * x/y/z positions when its sorting is active, else the vertex sorting
	 * applied to quad centres.
	 */
	private static int[] sortSlot(Slot s, int start, int end, float offX, float offY,
			float offZ, com.mojang.blaze3d.vertex.VertexSorting sorting) {
		float[] p = s.positions();
		int verts = end - start;
		if (SODIUM_EXT != null && SODIUM_EXT.isInstance(sorting)) {
			// Packed layout of three floats per vertex, 12 bytes, instead of the full vertex size.
			int stride = 12;
			int bytes = verts * stride;
			if (posScratch.capacity() < bytes) {
				posScratch = MemoryUtil.memRealloc(posScratch, Math.max(bytes, posScratch.capacity() * 2));
			}
			posScratch.clear();
			long addr = MemoryUtil.memAddress(posScratch);
			for (int v = 0, pos = start * 3; v < verts; v++, pos += 3) {
				MemoryUtil.memPutFloat(addr, p[pos] + offX);
				MemoryUtil.memPutFloat(addr + 4, p[pos + 1] + offY);
				MemoryUtil.memPutFloat(addr + 8, p[pos + 2] + offZ);
				addr += stride;
			}
			posScratch.limit(bytes);
			try {
				int[] order = (int[]) SODIUM_SORT.invoke(posScratch, verts, stride, sorting);
				if (packedChecks < 3000) {
					// Differential cross-check: the packed sort must match a sort
					// over the full vertex layout.
					packedChecks++;
					int fs = s.bucket.info.type.format().getVertexSize();
					java.nio.ByteBuffer full = MemoryUtil.memAlloc(verts * fs);
					try {
						// Copies the full vertices, then overwrites their positions with the
						// camera-relative ones so both sorts see the same input.
						full.put(0, s.data, start * fs, verts * fs);
						for (int v = 0, pos = start * 3; v < verts; v++, pos += 3) {
							full.putFloat(v * fs, p[pos] + offX);
							full.putFloat(v * fs + 4, p[pos + 1] + offY);
							full.putFloat(v * fs + 8, p[pos + 2] + offZ);
						}
						int[] ref = (int[]) SODIUM_SORT.invoke(full, verts, fs, sorting);
						if (!java.util.Arrays.equals(order, ref)) packedDiffs++;
					} finally {
						MemoryUtil.memFree(full);
					}
				}
				return order;
			} catch (Throwable t) {
				// A Sodium sort failure is rethrown rather than replaced by the centre sort.
				throw new IllegalStateException("Sodium sort", t);
			}
		}
		// Quad order by quad centre (midpoint of vertices 0 and 2).
		Vector3f[] centers = new Vector3f[verts / 4];
		for (int q = 0; q < centers.length; q++) {
			int first = (start + q * 4) * 3;
			int third = (start + q * 4 + 2) * 3;
			float x0 = p[first] + offX, y0 = p[first + 1] + offY, z0 = p[first + 2] + offZ;
			float x2 = p[third] + offX, y2 = p[third + 1] + offY, z2 = p[third + 2] + offZ;
			centers[q] = new Vector3f((x0 + x2) / 2, (y0 + y2) / 2, (z0 + z2) / 2);
		}
		return sorting.sort(centers);
	}

	/** Byte offsets into the index buffer for sorted multi-draw runs. */
	private static PointerBuffer idxOffsets = MemoryUtil.memAllocPointer(256);

	void release() {
		// Resetting the handles makes the next rebuild create fresh objects. vao <= 0 also makes
		// add mark the bucket dirty.
		if (ibo > 0) RenderSystem.glDeleteBuffers(ibo);
		ibo = -1;
		if (vbo > 0) RenderSystem.glDeleteBuffers(vbo);
		if (vao > 0) RenderSystem.glDeleteVertexArrays(vao);
		vao = vbo = -1;
		totalGpuBytes -= gpuBytes;
		gpuBytes = 0;
	}
}
