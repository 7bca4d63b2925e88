package com.example.createtickcontroller.client.irisbatch;

import com.example.createtickcontroller.mixin.client.DrawMergeByteBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.MeshDataIndexBufferAccessor;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Optional merge of a render type's Iris {@code BufferSegment}s into ONE draw at flush time.
 *
 * The segment meshes of a type are concatenated into one {@link MeshData} - vertex bytes
 * appended, indices rebased - and that is drawn in place of the first segment; the remaining
 * segments are then skipped when they come up.
 *
 * It is only attempted when:
 *   - Iris' own {@code mergeRendering} flag is set;
 *   - every render type in the wrapper chain uses {@link RenderType}'s own {@code draw()};
 *   - the bound program's stages are vertex, fragment and optionally geometry, and their
 *     sources contain none of the {@link #FORBIDDEN} constructs;
 *   - all segments share vertex format, draw mode (quads or triangles) and a consistent index
 *     layout.
 * Any unexpected state turns the feature off for the session.
 */
public final class FlushMerge {

	private FlushMerge() {
	}

	private static final Logger LOGGER = LoggerFactory.getLogger("CTC");
	/** Live on/off switch. */
	public static volatile boolean enabled = true;
	public static boolean active() {
		// Any of these makes the answer false without running or waiting on the state check;
		// missing Iris handles leave SEGMENT_MESH or MERGE_RENDERING null.
		if (!enabled || KILL || disabledReason != null || SEGMENT_MESH == null || MERGE_RENDERING == null) {
			return false;
		}
		// ready: 0 = undecided, positive = usable, negative = refused; a non-zero value is kept
		// for the session.
		int r = ready;
		if (r != 0) {
			return r > 0;
		}
		long now = System.nanoTime();
		// While undecided, the check runs at most once a second; pendingNanos 0 means it has never
		// run.
		if (pendingNanos != 0 && now - pendingNanos < 1_000_000_000L) {
			return false;
		}
		pendingNanos = now;
		ready = r = FlushSweep.checkState(MERGE_PROPERTY, "createtickcontroller.irisflush.fbmbs");
		return r > 0;
	}

	// segments already covered by a merged draw this flush, skipped by identity when they come up
	private static MeshData[] skip = new MeshData[32];
	private static int skipPos;
	private static int skipLen;

	// two reused accumulators for the merged vertex and index bytes
	private static ByteBufferBuilder vtxScratch;
	private static ByteBufferBuilder idxScratch;
	/** At the shrink sweep a scratch is only freed when its capacity is past this. */
	private static final int SCRATCH_KEEP = 8 << 20;

	// diagnostics (read by appendReport, zeroed by reset)
	public static long mergedTypes; // type merges that took the merged-draw path
	public static long mergedSegments;
	public static long drawsSaved;
	public static long refusedProgram; // bailed because the program failed the source check
	public static long refusedShape;   // bailed on merging off, mixed format/mode/index or oversize
	public static long refusedType;    // a render type in the chain has its own draw()
	public static long programsOk;
	public static long programsRefused;
	private static int loggedPrograms;
	private static String lastVerdict = "";

	/** Called once at the start of each flush: no segment may be left unconsumed. */
	public static void begin() {
		// Leftover skip entries mean segments covered by a merged draw never came up in the last
		// flush.
		if (skipPos < skipLen) {
			fail("segments left undrawn at the start of a flush");
		}
		clearSkip();

		// the scratches keep their capacity across flushes; every 1024 flushes, free any scratch
		// that is past SCRATCH_KEEP and more than twice what the interval needed
		boolean shrink = (++flushCount & 1023) == 0;
		// flushCount reaches a multiple of 1024 once every 1024 flushes; -1 makes the other
		// flushes only reset the scratches.
		vtxScratch = resetScratch(vtxScratch, shrink ? vtxNeed : -1);
		idxScratch = resetScratch(idxScratch, shrink ? idxNeed : -1);
		if (shrink) {
			// Start a fresh interval so the next sweep sees only the needs recorded after this
			// one.
			vtxNeed = idxNeed = 0;
		}
	}

	/**
	 * Reset a reused scratch for the next merge, freeing it (close) rather than keeping it when it
	 * grew past {@link #SCRATCH_KEEP} <em>and</em> more than doubled the largest need of the last
	 * interval. {@code need} is that largest need ({@code -1} = skip the shrink check, any other
	 * negative value = always free). A throw while resetting just loses the buffer; the next
	 * merge allocates a new one.
	 */
	private static ByteBufferBuilder resetScratch(ByteBufferBuilder b, long need) {
		if (b == null) {
			return null;
		}
		try {
			// close a leftover recording before discard()
			ByteBufferBuilder.Result orphan = b.build();
			if (orphan != null) {
				orphan.close();
			}
			b.discard();
			int cur = ((DrawMergeByteBufferBuilderAccessor) (Object) b).createTickController$capacity();
			// Example: capacity 20 MiB with need 8 MiB exceeds both 8 MiB and 16 MiB and is freed;
			// with need 12 MiB it is kept. need -2 fails need >= 0 and is always freed.
			if (need == -1 || need >= 0 && (cur <= SCRATCH_KEEP || cur <= 2 * need)) {
				return b;
			}
		} catch (Throwable ignored) {
		}
		// Reached when freeing on purpose or after a throw above; either way the builder is not
		// reused.
		try {
			b.close();
		} catch (Throwable ignored) {
		}
		return null;
	}

	// flush counter for the shrink sweep, and the largest vertex / index byte need since the last sweep
	private static long flushCount;
	private static long vtxNeed;
	private static long idxNeed;

	private static void clearSkip() {
		for (int i = 0; i < skipLen; i++) skip[i] = null;
		skipLen = skipPos = 0;
	}

	private static void fail(String why) {
		if (disabledReason == null) {
			disabledReason = why;
			LOGGER.warn("[CTC] irisFlushSegmentMerge turned off for this session: {}", why);
		}
	}

	/**
	 * Draws {@code mesh} of {@code type}, merging all of the type's segments into one draw at its
	 * first segment when possible and skipping the rest afterwards.
	 */
	public static void draw(RenderType type, MeshData mesh, Map<?, ?> typeToSegment, Operation<Void> original) {
		// segments already drawn as part of a merged draw are skipped; anything out of order
		// turns the feature off
		if (skipPos < skipLen) {
			// Entries are expected in segment order; an out-of-order match is still consumed but
			// turns the feature off.
			for (int i = skipPos; i < skipLen; i++) {
				if (skip[i] == mesh) {
					if (i != skipPos) {
						fail("unexpected segment order");
						// Moves the expected entry into the matched slot so it stays pending.
						skip[i] = skip[skipPos];
					}
					skip[skipPos++] = null;
					if (skipPos == skipLen) {
						clearSkip();
					}
					return;
				}
			}
			// fail() makes active() false, so this mesh is drawn as-is below; the pending entries
			// are cleared at the next begin().
			fail("unexpected segment after a merged draw");
		}

		if (!active()) {
			original.call(type, mesh);
			return;
		}

		Object list = typeToSegment.get(type);
		// Fewer than two segments leave nothing to merge.
		if (!(list instanceof List<?> segs) || segs.size() < 2) {
			original.call(type, mesh);
			return;
		}

		// merge only at the type's first segment
		MeshData first;
		try {
			// invokeExact needs the call-site types (Object) -> MeshData to match the handle
			// exactly, or it throws.
			first = (MeshData) SEGMENT_MESH.invokeExact((Object) segs.get(0));
		} catch (Throwable t) {
			fail("BufferSegment.meshData: " + t);
			original.call(type, mesh);
			return;
		}
		// Later segments of a type that was not merged reach here and draw normally.
		if (first != mesh) {
			original.call(type, mesh);
			return;
		}

		// Iris' own merge flag must be on
		if (!(boolean) MERGE_RENDERING.get()) {
			refusedShape++;
			original.call(type, mesh);
			return;
		}

		// every render type in the wrapper chain must use RenderType's own draw()
		if (!drawOk(type, 0)) {
			refusedType++;
			original.call(type, mesh);
			return;
		}

		// the bound program must pass the source check
		ShaderInstance shader = RenderSystem.getShader();
		if (shader == null || !programOk(shader)) {
			refusedProgram++;
			original.call(type, mesh);
			return;
		}

		// gather the segment meshes; fall back to drawing as before on any failure
		int n = segs.size();
		MeshData[] meshes = new MeshData[n];
		try {
			for (int i = 0; i < n; i++) {
				meshes[i] = (MeshData) SEGMENT_MESH.invokeExact((Object) segs.get(i));
			}
		} catch (Throwable t) {
			fail("BufferSegment.meshData: " + t);
			original.call(type, mesh);
			return;
		}

		MeshData.DrawState ds0 = mesh.drawState();
		VertexFormat format = ds0.format();
		VertexFormat.Mode mode = ds0.mode();
		// the index rebase handles only quads and triangles
		if (mode != VertexFormat.Mode.QUADS && mode != VertexFormat.Mode.TRIANGLES) {
			refusedShape++;
			original.call(type, mesh);
			return;
		}
		int stride = format.getVertexSize();
		long totalV = 0, totalI = 0, totalBytes = 0;
		boolean anyIndexed = false;
		for (MeshData m : meshes) {
			MeshData.DrawState ds = m.drawState();
			int vc = ds.vertexCount();
			ByteBuffer vb = m.vertexBuffer();
			ByteBuffer ib = m.indexBuffer(); // null when auto-indexed
			// Sizes must match exactly so remaining() bytes can be copied blindly; for example, 8
			// quad vertices must carry 12 indices.
			if (ds.format() != format || ds.mode() != mode || vc <= 0
				|| ds.indexCount() != mode.indexCount(vc)
				|| (long) vc * stride != vb.remaining()
				|| (ib != null && (long) ds.indexCount() * ds.indexType().bytes != ib.remaining())) {
				refusedShape++;
				original.call(type, mesh);
				return;
			}
			totalV += vc;
			totalI += ds.indexCount();
			totalBytes += vb.remaining();
			anyIndexed |= ib != null;
		}
		// MeshData's DrawState only carries int totals
		if (totalBytes > (1L << 30) - 1 || totalI > (1L << 28) - 1) {
			refusedShape++;
			original.call(type, mesh);
			return;
		}

		MeshData merged;
		try {
			merged = build(meshes, format, mode, (int) totalV, (int) totalI, (int) totalBytes, anyIndexed);
		} catch (Throwable t) {
			// free both scratches and turn the feature off for the session
			vtxScratch = resetScratch(vtxScratch, -2);
			idxScratch = resetScratch(idxScratch, -2);
			fail("building the merged draw: " + t);
			original.call(type, mesh);
			return;
		}
		// the bytes are copied into the merged mesh - release the originals
		for (MeshData m : meshes) {
			m.close();
		}

		// n - 1 entries are needed; the array only grows.
		if (skip.length < n) {
			skip = new MeshData[Math.max(n, skip.length * 2)];
		}
		// Skip entries follow segment order, starting at the second segment.
		for (int i = 1; i < n; i++) {
			skip[i - 1] = meshes[i];
		}
		skipPos = 0;
		skipLen = n - 1;

		mergedTypes++;
		mergedSegments += n;
		drawsSaved += n - 1;
		original.call(type, merged);
	}

	private static MeshData build(MeshData[] meshes, VertexFormat format, VertexFormat.Mode mode,
			int totalV, int totalI, int totalBytes, boolean anyIndexed) {
		// remember the needs for the shrink sweep
		if (totalBytes > vtxNeed) vtxNeed = totalBytes;
		// Index need is recorded at 4 bytes per index, the widest type.
		if (anyIndexed && totalI * 4L > idxNeed) idxNeed = totalI * 4L;

		if (vtxScratch == null) {
			vtxScratch = new ByteBufferBuilder(1 << 20);
		}
		// One reservation for all vertex bytes, so the copies land contiguously in segment order.
		long dst = vtxScratch.reserve(totalBytes);
		for (MeshData m : meshes) {
			ByteBuffer vb = m.vertexBuffer();
			int len = vb.remaining();
			MemoryUtil.memCopy(MemoryUtil.memAddress(vb), dst, len);
			dst += len;
		}

		// index width picked from the merged vertex count
		VertexFormat.IndexType itype = VertexFormat.IndexType.least(totalV);
		ByteBufferBuilder.Result ires = null;
		// With no explicit index buffer anywhere, the merged mesh stays auto-indexed like its
		// sources; otherwise auto-indexed sources get explicit indices generated.
		if (anyIndexed) {
			if (idxScratch == null) {
				idxScratch = new ByteBufferBuilder(1 << 18);
			}
			int bytes = itype.bytes;
			long p = idxScratch.reserve(totalI * bytes);
			int base = 0;
			for (MeshData m : meshes) {
				MeshData.DrawState ds = m.drawState();
				int ic = ds.indexCount();
				ByteBuffer ib = m.indexBuffer();
				if (ib != null) {
					long src = MemoryUtil.memAddress(ib);
					boolean shortIn = ds.indexType().bytes == 2;
					for (int k = 0; k < ic; k++) {
						// Rebase by the vertices of earlier segments: if the first segment has 8
						// vertices, index 3 of the second becomes 11.
						int v = (shortIn ? MemoryUtil.memGetShort(src + 2L * k) & 0xFFFF : MemoryUtil.memGetInt(src + 4L * k)) + base;
						p = put(p, bytes, v);
					}
				} else if (mode == VertexFormat.Mode.QUADS) {
					// Example: 8 vertices give 12 indices, so 2 quads; the second emits
					// 4,5,6,6,7,4 plus base.
					int quads = ic / 6;
					for (int q = 0; q < quads; q++) {
						int v = base + q * 4;
						// each quad as two triangles: 0-1-2, 2-3-0
						p = put(p, bytes, v);
						p = put(p, bytes, v + 1);
						p = put(p, bytes, v + 2);
						p = put(p, bytes, v + 2);
						p = put(p, bytes, v + 3);
						p = put(p, bytes, v);
					}
				} else {
					// Auto-indexed triangles use vertices in order.
					for (int k = 0; k < ic; k++) {
						p = put(p, bytes, base + k);
					}
				}
				base += ds.vertexCount();
			}
			ires = idxScratch.build();
		}

		ByteBufferBuilder.Result vres = vtxScratch.build();
		// The index buffer is attached afterwards because this constructor takes only the vertex
		// result.
		MeshData merged = new MeshData(vres, new MeshData.DrawState(format, totalV, totalI, mode, itype));
		if (ires != null) {
			((MeshDataIndexBufferAccessor) (Object) merged).createTickController$setIndexBuffer(ires);
		}
		return merged;
	}

	private static long put(long dst, int bytes, int v) {
		if (bytes == 2) {
			MemoryUtil.memPutShort(dst, (short) v);
		} else {
			MemoryUtil.memPutInt(dst, v);
		}
		return dst + bytes;
	}

	// --- draw-eligibility -------------------------------------------------------------------

	private static final String OUTER = "net.irisshaders.iris.layer.OuterWrappedRenderType";
	private static final String INNER = "net.irisshaders.iris.layer.InnerWrappedRenderType";

	/** per concrete class: 1 = draw() is RenderType's own, 2 = Iris outer/inner wrapper, -1 = otherwise */
	private static final IdentityHashMap<Class<?>, Integer> DRAW_KIND = new IdentityHashMap<>();

	private static boolean drawOk(RenderType type, int depth) {
		// The depth limit bounds long or cyclic wrapper chains.
		if (type == null || depth > 4) {
			return false;
		}
		Class<?> c = type.getClass();
		Integer kind = DRAW_KIND.get(c);
		if (kind == null) {
			int k = -1;
			try {
				String name = c.getName();
				if (name.equals(OUTER) || name.equals(INNER)) {
					k = 2;
				} else if (c.getMethod("draw", MeshData.class).getDeclaringClass() == RenderType.class) {
					k = 1;
				}
			} catch (Throwable ignored) {
			}
			kind = k;
			// Verdicts are cached per class, so each refused class is logged once.
			DRAW_KIND.put(c, k);
			if (k < 0) {
				LOGGER.info("[CTC] irisFlushSegmentMerge: render type class {} has its own draw(): not merged", c.getName());
			}
		}
		if (kind == 1) {
			return true;
		}
		// An Iris wrapper is eligible only if what it wraps is.
		if (kind == 2 && UNWRAP != null) {
			try {
				return drawOk((RenderType) UNWRAP.invokeExact((RenderType) type), depth + 1);
			} catch (Throwable t) {
				return false;
			}
		}
		return false;
	}

	/** one {id, ok} entry per shader, weakly keyed, cleared when it grows past 4096 entries */
	private static final java.util.WeakHashMap<ShaderInstance, long[]> PROGRAM_OK = new java.util.WeakHashMap<>();

	/**
	 * Whether every attached stage of the shader's program passes the source check; cached per
	 * shader and program id.
	 */
	static boolean programOk(ShaderInstance shader) {
		int id = shader.getId();
		long[] v = PROGRAM_OK.get(shader);
		// A different program id for the same shader, for example after a reload, forces a fresh
		// check.
		if (v != null && v[0] == id) {
			return v[1] != 0;
		}
		boolean ok;
		try {
			ok = computeProgramOk(id);
		} catch (Throwable t) {
			ok = false;
			lastVerdict = "error " + t;
		}
		if (PROGRAM_OK.size() > 4096) {
			PROGRAM_OK.clear(); // never grow without bound
		}
		PROGRAM_OK.put(shader, new long[]{id, ok ? 1 : 0});
		if (ok) {
			programsOk++;
		} else {
			programsRefused++;
		}
		// Logging stops after 60 program verdicts; the counters keep running.
		if (loggedPrograms < 60) {
			loggedPrograms++;
			LOGGER.info("[CTC] irisFlushSegmentMerge: program {} ({}) {}", id, shader.getName(),
				ok ? "mergeable (" + lastVerdict + ")" : "NOT merged: " + lastVerdict);
		}
		return ok;
	}

	// constructs that could observe draw boundaries, have side effects, or cross invocations;
	// a program using any of them is never merged
	private static final Pattern FORBIDDEN = Pattern.compile(
		"gl_VertexID|gl_PrimitiveID|gl_DrawID|gl_BaseVertex|gl_BaseInstance|gl_VertexIndex"
			+ "|imageStore|imageAtomic|atomic|\\bbuffer\\b|std430|##"
			+ "|subgroup|Subgroup|GL_KHR_shader_subgroup|GL_ARB_shader_ballot|GL_ARB_shader_group_vote"
			+ "|GL_NV_shader_thread|GL_AMD_shader_ballot"
			+ "|ballotARB|readFirstInvocationARB|readInvocationARB|anyInvocation|allInvocation"
	);

	/**
	 * Matches a backslash followed by LF or CRLF.
	 */
	private static final Pattern CONTINUATION = Pattern.compile("\\\\\\r?\\n");

	private static boolean computeProgramOk(int program) {
		if (program <= 0) {
			lastVerdict = "no program";
			return false;
		}
		int[] count = new int[1];
		// Programs with more than 16 attached stages are refused below.
		int[] shaders = new int[16];
		GL20C.glGetAttachedShaders(program, count, shaders);
		int n = count[0];
		if (n <= 0 || n > shaders.length) {
			lastVerdict = "no readable stage (" + n + ")";
			return false;
		}
		StringBuilder stages = new StringBuilder();
		boolean vs = false, fs = false;
		for (int i = 0; i < n; i++) {
			int id = shaders[i];
			int kind = GL20C.glGetShaderi(id, GL20C.GL_SHADER_TYPE);
			if (kind == GL20C.GL_VERTEX_SHADER) {
				vs = true;
			} else if (kind == GL20C.GL_FRAGMENT_SHADER) {
				fs = true;
			} else if (kind != GL32C.GL_GEOMETRY_SHADER) {
				// any stage besides vertex, fragment and geometry is refused
				lastVerdict = "stage type 0x" + Integer.toHexString(kind);
				return false;
			}
			String src = GL20C.glGetShaderSource(id);
			if (src == null || src.isEmpty()) {
				lastVerdict = "empty source";
				return false;
			}
			// join \-continued lines so a token split across them is still matched
			src = CONTINUATION.matcher(src).replaceAll("");
			Matcher mt = FORBIDDEN.matcher(src);
			if (mt.find()) {
				lastVerdict = "uses '" + mt.group() + "'";
				return false;
			}
			stages.append(kind == GL20C.GL_VERTEX_SHADER ? "vs "
				: kind == GL20C.GL_FRAGMENT_SHADER ? "fs " : "gs ")
				.append(src.length()).append(" chars; ");
		}
		lastVerdict = stages.toString();
		if (!vs || !fs) {
			// both a vertex and a fragment stage are required
			lastVerdict = "missing vs/fs: " + lastVerdict;
			return false;
		}
		return true;
	}

	// --- status / report --------------------------------------------------------------------

	public static String describe() {
		return "segmentMerge=" + enabled + (KILL ? " (-D off)" : "") + (disabledReason != null ? " (OFF: " + disabledReason + ")" : "")
			+ " check " + System.getProperty(MERGE_PROPERTY, "pending/off");
	}

	public static void reset() {
		mergedTypes = mergedSegments = drawsSaved = 0;
		refusedProgram = refusedShape = refusedType = 0;
		programsOk = programsRefused = 0;
	}

	public static void appendReport(StringBuilder sb) {
		sb.append(describe()).append('\n');
		sb.append(String.format(java.util.Locale.ROOT,
			"merged types %d (segments %d), draws saved %d, refused: program %d, shape %d, type %d; programs checked: mergeable %d, refused %d%n",
			mergedTypes, mergedSegments, drawsSaved, refusedProgram, refusedShape, refusedType, programsOk, programsRefused));
	}

	/** System-property kill switch: either property set to "false" turns the merge off. */
	private static final boolean KILL = off("ctc.irisFlush") || off("ctc.irisFlush.segmentMerge");

	private static boolean off(String name) {
		// Absent or any value other than "false" (any case) leaves the merge on.
		return "false".equalsIgnoreCase(System.getProperty(name, "true"));
	}

	public static final String MERGE_PROPERTY = "createtickcontroller.irisflush.merge";

	private static int ready;
	private static long pendingNanos;

	private static volatile String disabledReason;

	private static final java.lang.invoke.MethodHandle SEGMENT_MESH;
	private static final VarHandle MERGE_RENDERING;
	private static final java.lang.invoke.MethodHandle UNWRAP;
	static {
		VarHandle v = null;
		try {
			// initialize=false looks Iris up without running its static initialisers; if absent,
			// the handle stays null and active() returns false.
			Class<?> c = Class.forName("net.irisshaders.iris.vertices.ImmediateState", false, FlushMerge.class.getClassLoader());
			v = MethodHandles.publicLookup().findStaticVarHandle(c, "mergeRendering", boolean.class);
		} catch (Throwable ignored) {
		}
		MERGE_RENDERING = v;
		java.lang.invoke.MethodHandle h = null;
		try {
			Class<?> c = Class.forName("net.irisshaders.batchedentityrendering.impl.BufferSegment", false, FlushMerge.class.getClassLoader());
			// asType widens the receiver to Object so calls pass segments typed as Object.
			h = MethodHandles.publicLookup().findVirtual(c, "meshData", java.lang.invoke.MethodType.methodType(MeshData.class))
				.asType(java.lang.invoke.MethodType.methodType(MeshData.class, Object.class));
		} catch (Throwable ignored) {
		}
		SEGMENT_MESH = h;
		java.lang.invoke.MethodHandle u = null;
		try {
			Class<?> c = Class.forName("net.irisshaders.batchedentityrendering.impl.WrappableRenderType", false, FlushMerge.class.getClassLoader());
			// The receiver becomes RenderType so drawOk can call unwrap on any wrapper it has
			// classified.
			u = MethodHandles.publicLookup().findVirtual(c, "unwrap", java.lang.invoke.MethodType.methodType(RenderType.class))
				.asType(java.lang.invoke.MethodType.methodType(RenderType.class, RenderType.class));
		} catch (Throwable ignored) {
		}
		UNWRAP = u;
	}
}
