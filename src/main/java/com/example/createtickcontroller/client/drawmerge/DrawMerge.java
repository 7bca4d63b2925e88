package com.example.createtickcontroller.client.drawmerge;

import com.example.createtickcontroller.client.irisbatch.IrisRingUpload;
import com.example.createtickcontroller.client.irisbatch.ShaderKeep;
import com.example.createtickcontroller.mixin.client.DrawMergeBufferUploaderInvoker;
import com.example.createtickcontroller.mixin.client.DrawMergeByteBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.DrawMergeRenderSystemAccessor;
import com.example.createtickcontroller.mixin.client.DrawMergeVertexBufferAccessor;
import com.example.createtickcontroller.mixin.client.MeshDataIndexBufferAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.System.arraycopy;
import static org.lwjgl.system.MemoryUtil.memGetFloat;
import static org.lwjgl.system.MemoryUtil.memGetInt;
import static org.lwjgl.system.MemoryUtil.memGetShort;

/**
 * Records render type batches inside a buffer source flush window and replays
 * them as fewer draws: a batch joins an earlier group of the same render type
 * and shader when its projected screen footprint proves that moving it past
 * the groups in between does not change the result. Everything that changes
 * drawing state outside of recorded batches is a barrier and flushes the
 * groups first.
 */
public final class DrawMerge {

    static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    public static volatile boolean enabled = true;
    /** Count batches per render type even when merging is off. */
    public static volatile boolean countAlways = false;
    /** Kill switch (-Dctc.drawMerge=false). */
    public static final boolean KILL = "false".equalsIgnoreCase(System.getProperty("ctc.drawMerge", "true"));

    /** Split footprints into per-run boxes when whole footprints overlap. */
    public static volatile boolean fineBoxes = true;
    /** Also move a group forward past later groups it commutes with, so a blocked batch can join it. */
    public static volatile boolean forward = true;
    /** Upload replayed meshes through IrisRingUpload. */
    public static volatile boolean ring = true;
    /** Ring path: keep the bound program between consecutive groups of the same shader. */
    public static volatile boolean shaderKeep = true;
    /** Launch property kills for the switches above. */
    private static final boolean KILL_FINE = off("ctc.drawMerge.fineBoxes");
    private static final boolean KILL_FORWARD = off("ctc.drawMerge.forward");
    private static final boolean KILL_RING = off("ctc.drawMerge.ring");
    private static final boolean KILL_KEEP = off("ctc.drawMerge.shaderKeep");

    /**
     * Defer setShaderTexture calls inside a window instead of flushing; the
     * deferred slots are saved at the flush and put back after it.
     */
    public static volatile boolean textureDefer = true;
    private static final boolean KILL_TEX = off("ctc.drawMerge.textureDefer");

    private static boolean off(String name) {
        return "false".equalsIgnoreCase(System.getProperty(name, "true"));
    }

    /**
     * System properties the barrier hooks report through: unset means pending,
     * empty means ready, anything else names the failure.
     */
    public static final String[] HOOK_PROPERTIES = {
        "createtickcontroller.drawmerge.glstate",
        "createtickcontroller.drawmerge.rendersystem",
        "createtickcontroller.drawmerge.uploader",
        "createtickcontroller.drawmerge.vertexbuffer",
        "createtickcontroller.drawmerge.shard",
        "createtickcontroller.drawmerge.uniform",
        "createtickcontroller.drawmerge.buffersource"
    };

    private static int hooksReady;        // 0 unknown, 1 complete, -1 incomplete
    private static String hooksDetail = "pending";
    /** Set to a reason to turn merging off for the session. {@link #state()} reports it. */
    static volatile String disabledReason;

    /** True while the renderer is in a buffer source flush window. */
    public static boolean window;
    /** Window source. */
    public static MultiBufferSource.BufferSource source;
    /** Something was recorded and not yet flushed. */
    public static boolean armed;
    public static boolean recordCall;
    /** Inside our own replay; calls made by it pass through. */
    static boolean replaying;
    private static boolean merging;
    private static boolean counting;
    private static int windowKind;
    /** Client thread the window runs on. Off-thread callers pass through untouched. */
    private static Thread renderThread;

    // Per window switches, fixed when the window opens.
    private static boolean wFine, wForward, wTex;

    /** Window kind: entities; counts a frame. */
    public static final int W_ENTITIES = 1;
    /** Window kind: block entities. */
    public static final int W_BLOCK_ENTITIES = 2;

    // Counters are plain long, touched on the render thread only.

    /** One slot: one render type and shader, possibly several recorded meshes. */
    static final class Slot {
        int id;
        RenderType type;
        ShaderInstance shader;
        VertexFormat format;
        VertexFormat.Mode mode;
        int flags;
        int stride;

        /** Payload builders, taken from the pool and given back after the flush. */
        ByteBufferBuilder vtx;
        long vtxBytes;
        ByteBufferBuilder idx;
        long idxBytes;
        int vertexCount;
        int indexCount; // sum of the members' index counts
        boolean anyIndexed;

        /** Group of up to {@link #MAX_MEMBERS} members, struct of arrays. */
        int members;
        int[] mVertexStart = new int[8];
        int[] mVertexCount = new int[8];
        long[] mIndexOffset = new long[8];    // -1 = no index buffer, sequential indices
        int[] mIndexCount = new int[8];       // exact DrawState.indexCount, kept per member
        byte[] mIndexBytes = new byte[8];
        /** Member footprints: stride 6. */
        float[] mFp = new float[48];
        /**
         * Per member at m * 6: minX, minY, maxX, maxY in NDC, then min and max depth in [0, 1].
         */
        int[] mFpFlags = new int[8];

        /** Member fine boxes: first box in ob/pb, box count, run length and BOX_* state. */
        int[] mBoxStart = new int[8];
        int[] mBoxCount = new int[8];
        int[] mBoxRun = new int[8];
        byte[] mBoxState = new byte[8];
        /** Concatenated object space boxes and their projected footprints, stride 6. */
        float[] ob = new float[384], pb = new float[384];
        /**
         * ob stores minX, minY, minZ, maxX, maxY, maxZ per box. pb uses the projected footprint
         * layout. Both are indexed by the same box number.
         */
        int boxes;
        /** Union of the member footprints, stride 6; uFlagsAnd is the AND of their flags. */
        final float[] u = new float[6];
        int uFlagsAnd;

        /**
         * The arrays stay allocated and the builders are not touched. releaseSlots hands the
         * builders back before calling this.
         */
        void reset() {
            type = null;
            shader = null;
            format = null;
            mode = null;
            vertexCount = indexCount = 0;
            anyIndexed = false;
            members = 0;
            boxes = 0;
            vtxBytes = idxBytes = 0;
        }

        /**
         * Capacity doubles. The footprint array grows by six floats per member.
         */
        void ensureMembers(int n) {
            if (n <= mVertexStart.length) return;
            int capacity = Math.max(n, mVertexStart.length * 2);
            mVertexStart = Arrays.copyOf(mVertexStart, capacity);
            mVertexCount = Arrays.copyOf(mVertexCount, capacity);
            mIndexOffset = Arrays.copyOf(mIndexOffset, capacity);
            mIndexCount = Arrays.copyOf(mIndexCount, capacity);
            mIndexBytes = Arrays.copyOf(mIndexBytes, capacity);
            mFp = Arrays.copyOf(mFp, capacity * 6);
            mFpFlags = Arrays.copyOf(mFpFlags, capacity);
            mBoxStart = Arrays.copyOf(mBoxStart, capacity);
            mBoxCount = Arrays.copyOf(mBoxCount, capacity);
            mBoxRun = Arrays.copyOf(mBoxRun, capacity);
            mBoxState = Arrays.copyOf(mBoxState, capacity);
        }

        void ensureBoxes(int n) {
            // n counts boxes, six floats each.
            if (n * 6 <= ob.length) return;
            int capacity = Math.max(n * 6, ob.length * 2);
            ob = Arrays.copyOf(ob, capacity);
            pb = Arrays.copyOf(pb, capacity);
        }
    }

    /**
     * Kept below 65536 so a slot id fits the high 16 bits of an order entry.
     */
    private static final int MAX_SLOTS = 768;
    /** The backward search for a group of the type stops after this many slots. */
    private static final int MAX_LOOKBACK_SLOTS = 96;
    /** Commute checks allowed per recorded batch. */
    private static final int MAX_PAIR_CHECKS = 3000;
    /** Group vertex cap. */
    private static final int MAX_SLOT_VERTICES = 4_000_000;
    /** Group member cap. */
    private static final int MAX_MEMBERS = 65535;
    private static final int MAX_POOLED_BUILDERS = 48;
    /** Largest builder the pool keeps. */
    private static final long MAX_POOLED_BYTES = 8L << 20;
    /** Total size the pool keeps. */
    private static final long MAX_POOL_TOTAL = 32L << 20;
    /** Vertices per fine box, before the box count cap stretches the runs. */
    private static final int BOX_RUN = 24;
    /**
     * XOB and XPB hold 288 floats, six per box, for this many boxes.
     */
    private static final int MAX_BOXES = 48;
    /** Fine box states: not projected yet, projected, none or unusable. */
    static final byte BOX_LAZY = 0;
    static final byte BOX_READY = 1;
    static final byte BOX_NONE = 2;

    private static final Slot[] SLOTS = new Slot[MAX_SLOTS];
    /** id to slot, so order entries can pack the slot id in 16 bit. */
    private static final Slot[] BY_ID = new Slot[MAX_SLOTS];
    static int slotCount;

    /**
     * Recording order of the meshes: entry = slot id << 16 | member index.
     * Grows as needed and resets with the slots.
     */
    static int[] order = new int[256];
    static int orderCount;
    /**
     * Type and format of the last recorded mesh. After a flush its state is
     * set up again, so the state left behind matches the unmerged draws.
     */
    private static RenderType lastRecordedType;
    private static VertexFormat lastRecordedFormat;
    /** Shader texture slots deferred in this flush. */
    private static int texDeferred;
    /** Shader textures saved at the flush for the deferred slots. */
    private static final int[] TEX_SAVED = new int[32];
    /** Last recorded type that sets texture 0. */
    private static RenderType lastTex0Type;
    /** Shader texture slots deferred since the last record. */
    private static int texSinceRecord;
    /** Log of deferred shader texture values by order position. */
    static int[] texLogPos = new int[64];
    static int[] texLogSlot = new int[64];
    static int[] texLogVal = new int[64];
    static int texLogCount;
    static int[] verifyTex;
    public static long statTexChecks, statTexMismatch;

    private static boolean flushUsedRing;

    /** Recycled payload builders; POOL_SIZES holds their accounted sizes. */
    private static final ArrayList<ByteBufferBuilder> POOL = new ArrayList<>();
    private static ByteBufferBuilder indexScratch;

    static final int FP_BOUNDED = 1;
    static final int FP_DEPTH = 2;
    static final int FP_OPAQUE = 4;
    static final int FP_DEPTH_TESTED = 8;

    // Render state snapshot taken at the first record of a flush and compared
    // with the current state before later records and at the flush.
    private static final float[] SNAP = new float[78];
    /**
     * Layout of 78 floats: 0-3 shader color, 4-7 fog color, 8-23 model view, 24-39 projection,
     * 40-55 texture matrix, 56-61 two light vectors, 62-77 model view stack top.
     */
    private static final float[] CUR = new float[78];
    private static final float[] STACK_A = new float[16];
    private static final float[] STACK_B = new float[16];
    private static boolean snapValid;

    private static final Matrix4f TMP_MAT = new Matrix4f();
    // Footprint of the mesh being recorded.
    private static final float[] XU = new float[6];
    private static int xFlags;
    // Fine boxes of the mesh being recorded, up to MAX_BOXES.
    private static final float[] XOB = new float[288];
    private static final float[] XPB = new float[288];
    private static int xBoxN, xRun;
    private static byte xBoxState;
    private static int xTypeFlags;
    private static ShaderInstance xShader;
    // Raw indices of the mesh being recorded, 0 when it has none. Address
    // only, valid until the mesh is closed.
    private static long xIdxAddr;
    private static int xIdxCount, xIdxBytes;
    private static int budget, lastCause;
    private static boolean usedFine;

    public static long statFrames, statWindows, statBatches, statRecorded, statDraws, statMerged, statBarriers, statFlushes;
    public static long statIneligible, statSilentState, statShaderMismatch, statBytes;
    /** Batches whose footprint could not be proven. */
    public static long statNoBounds;
    /** The batch joined a group standing behind it, past groups it commutes with. */
    public static long statJoinBack;
    /** The batch joined a group moved forward past later groups. */
    public static long statJoinForward;
    /** A join whose commutation needed fine boxes. */
    public static long statJoinFine;
    /** The batch fits no group: nothing of its type in reach. */
    public static long statNoGroup;
    /** The search for a group of its type hit the lookback reach. */
    public static long statLookback;
    /** A group of its type exists, but a group between them does not commute. */
    public static long statBlocked;
    public static long statCapped;
    public static long statPairChecks;
    public static long statRecordNanos, statFlushNanos;
    /** record() calls refused for a mesh whose format or counts don't match the type. */
    public static long statFmt;
    /** record() declines while the model view stack differs from the model view matrix. */
    public static long statViewOffsetStack;
    /** record() declines because veil dynamic buffers are on. */
    public static long statVeil;
    /** setShaderTexture calls deferred instead of flushing. */
    public static long statTexDeferred;
    /** Deferred shader textures put back after a flush. */
    public static long statTexRestored;
    /** Texture 0 owner types set up again after a flush. */
    public static long statTex0Setup;

    /** Refusal causes for the stats. */
    static final String[] CAUSES = {"-", "unbounded", "depthOverlap", "closerTranslucent", "notDepthTested", "budget"};
    static final int C_UNBOUNDED = 1, C_DEPTH_OVERLAP = 2, C_CLOSER_TRANSLUCENT = 3, C_NOT_TESTED = 4, C_BUDGET = 5;
    /** Why a batch could not join a group behind it. */
    static final long[] CAUSE_BACK = new long[CAUSES.length];
    /** Why the group could not move forward. */
    static final long[] CAUSE_FORWARD = new long[CAUSES.length];
    /** Counts per blocking type, bounded, off when counting is off. */
    static final Map<String, long[]> BLOCKERS_BACK = new HashMap<>();
    static final Map<String, long[]> BLOCKERS_FORWARD = new HashMap<>();
    /** Counts per barrier cause, bounded. */
    static final Map<String, long[]> BARRIER_CAUSES = new HashMap<>();
    /** Counts per render type: batches, recorded, merged. Bounded, off when counting is off. */
    static final Map<String, long[]> TYPE_COUNTS = new HashMap<>();
    /** {@link #statIneligible} by typeFlags >>> 16. */
    static final long[] INELIGIBLE_REASONS = new long[DrawMergeTypes.REASONS.length];
    private static long logAtFlushes = 20_000;

    private DrawMerge() {}

    // ---------- readiness ----------

    public static boolean hooksReady() {
        int r = hooksReady;
        if (r == 0) {
            StringBuilder missing = new StringBuilder();
            boolean pending = false;
            for (String p : HOOK_PROPERTIES) {
                String v = System.getProperty(p);
                if (v == null) {
                    pending = true;
                    missing.append(p.substring(p.lastIndexOf('.') + 1)).append("=pending ");
                } else if (!v.isEmpty()) {
                    missing.append(p.substring(p.lastIndexOf('.') + 1)).append("=missing[").append(v).append("] ");
                }
            }
            // Some hooks have not reported and none has failed yet. The result is not cached, so
            // the next call checks again.
            if (pending && missing.indexOf("missing") < 0) {
                hooksDetail = missing.toString().trim();
                return false;
            }
            // Cached once every hook has reported: 1 when all are empty, -1 for the session when
            // any names a failure.
            r = missing.length() == 0 ? 1 : -1;
            hooksDetail = r > 0 ? "ok" : missing.toString().trim();
            hooksReady = r;
            if (r < 0) LOGGER.warn("[CTC] drawMerge stays off: barrier hooks incomplete ({})", hooksDetail);
        }
        return r > 0;
    }

    public static boolean active() {
        return enabled && !KILL && disabledReason == null && hooksReady();
    }

    // ---------- window lifecycle ----------

    /** Opens a window on the vanilla buffer source. */
    public static void open(MultiBufferSource.BufferSource src, int kind) {
        if (window) close(); // Defensive close, never nest windows.
        // Only the vanilla source.
        if (src == null || src.getClass() != MultiBufferSource.BufferSource.class) return;
        // Render thread only.
        if (!RenderSystem.isOnRenderThread()) return;
        boolean m = active();
        boolean c = m || countAlways;
        if (!m && !c) return;
        renderThread = Thread.currentThread();
        // Two pixel margin (in NDC) around projected footprints, so the proof
        // does not settle on floating point noise.
        Window w = Minecraft.getInstance().getWindow();
        // NDC spans 2 units across the window, so 4 / width is two pixels. Example: width 1920
        // gives about 0.00208.
        pixelMarginX = 4.0f / Math.max(1, w.getWidth());
        pixelMarginY = 4.0f / Math.max(1, w.getHeight());
        source = src;
        window = true;
        merging = m;
        counting = c;
        windowKind = kind;
        // Switches read once per window, kills echo the launch properties.
        wFine = fineBoxes && !KILL_FINE;
        wForward = forward && !KILL_FORWARD;
        wTex = textureDefer && !KILL_TEX;
        statWindows++;
        if (kind == W_ENTITIES) statFrames++;
    }

    /** Flushes what is left and closes the window. */
    public static void close() {
        if (!window) return;
        if (slotCount > 0) flush("windowEnd");
        window = false;
        source = null;
        merging = false;
        counting = false;
        armed = false;
        recordCall = false;
        // Periodic status line.
        if (statFlushes >= logAtFlushes) {
            logAtFlushes = statFlushes + 200_000;
            LOGGER.info("[CTC] {}", describe());
        }
    }

    // ---------- recording ----------

    /**
     * Take a batch in for a merged replay. Returns false when the batch is
     * left to the normal draw; true means the mesh was copied and closed.
     */
    public static boolean record(RenderType type, MeshData mesh) {
        // Draws issued by our own replay, or from another thread, go straight to the normal path.
        if (!window || replaying || Thread.currentThread() != renderThread) return false;
        // Counters first: even a refusal below is a batch seen.
        String name = null;
        if (counting) {
            statBatches++;
            name = DrawMergeTypes.name(type);
            typeStat(name)[0]++;
        }
        if (!merging) return false;
        // Flush work this call triggers is counted as flush time, not record time.
        long t0 = System.nanoTime();
        long f0 = statFlushNanos;
        try {
            return record0(type, mesh, name);
        } finally {
            // Flushes triggered inside record0 are already counted in statFlushNanos, so they are
            // subtracted here.
            statRecordNanos += System.nanoTime() - t0 - (statFlushNanos - f0);
        }
    }

    private static boolean record0(RenderType type, MeshData mesh, String name) {
        ShaderInstance[] sh = SHADER_OUT;
        int flags = DrawMergeTypes.flags(type, sh);
        if ((flags & 1) == 0) { // not eligible, reason in the high bits
            statIneligible++;
            int reason = flags >>> 16;
            if (reason < INELIGIBLE_REASONS.length) INELIGIBLE_REASONS[reason]++;
            return false;
        }
        if ((flags & 0x40) != 0 && DrawMergeTypes.veilDynamicBuffersOn()) {
            statIneligible++;
            statVeil++;
            INELIGIBLE_REASONS[10]++;
            return false;
        }
        // The mesh must match the type format and mode and have consistent counts.
        MeshData.DrawState ds = mesh.drawState();
        VertexFormat format = ds.format();
        int stride = format.getVertexSize();
        int vc = ds.vertexCount();
        VertexFormat.Mode mode = ds.mode();
        int per = mode == VertexFormat.Mode.QUADS ? 4 : 3;
        ByteBuffer vb = mesh.vertexBuffer();
        ByteBuffer ib = mesh.indexBuffer();
        // Counts must agree exactly. Example: QUADS with 8 vertices needs 12 indices and 8 *
        // stride vertex bytes. With an index buffer it also needs 12 * the index size in index
        // bytes.
        if (format != type.format() || mode != type.mode() || vc <= 0 || vc % per != 0
            || (long) vc * stride != vb.remaining()
            || ds.indexCount() != mode.indexCount(vc)
            || (ib != null && (long) ds.indexCount() * ds.indexType().bytes != ib.remaining())) {
            statIneligible++;
            statFmt++;
            return false;
        }
        // With flag 8 the projection assumes the stack top is the applied model view. Otherwise
        // the footprint would not match the draw.
        if ((flags & 8) != 0 && !stackApplied()) {
            statIneligible++;
            statViewOffsetStack++;
            return false;
        }
        // State changed without a barrier since the first record: flush first.
        if (slotCount > 0) checkSnapshot();
        // Matrices or the chunk offset may have changed since the last record, so the cached
        // projection is rebuilt.
        matValid = false;
        xTypeFlags = flags;
        xShader = sh[0];
        if (ib != null) {
            xIdxAddr = MemoryUtil.memAddress(ib);
            xIdxCount = ds.indexCount();
            xIdxBytes = ds.indexType().bytes;
        } else xIdxAddr = 0;
        xFlags = footprint(MemoryUtil.memAddress(vb), vc, stride, flags, sh[0], XU, wFine);
        if ((xFlags & FP_BOUNDED) == 0) statNoBounds++;

        budget = MAX_PAIR_CHECKS;
        usedFine = false;
        // Target: the newest group of the same type and shader within the lookback reach.
        int s = -1, fail = -1, failCause = 0;
        Slot failSlot = null;
        boolean lookback = false;
        Slot g;
        int t = slotCount - 1;
        for (int seen = 0; t >= 0; t--, seen++) {
            // The check comes before the read, so at most MAX_LOOKBACK_SLOTS + 1 slots are
            // examined.
            if (seen > MAX_LOOKBACK_SLOTS) { lookback = true; break; }
            g = SLOTS[t];
            if (g.type == type && g.shader == sh[0]) { s = t; break; }
        }
        // The batch must commute with every later group to join back; fail is the newest one it does not.
        if (s >= 0) {
            // Scans from the newest group down to just above s. Only groups drawn after the target
            // can be jumped by the batch.
            for (int t1 = slotCount - 1; t1 > s; t1--) {
                g = SLOTS[t1];
                if (xPasses(g)) continue;
                fail = t1;
                failCause = lastCause;
                failSlot = g;
                break;
            }
        }
        int target = -1;
        if (s < 0) {
            if (lookback) statLookback++;
            else statNoGroup++;
        } else {
            g = SLOTS[s];
            // MAX_MEMBERS keeps the member index within the low 16 bits of an order entry.
            if ((long) g.vertexCount + vc > MAX_SLOT_VERTICES || g.members >= MAX_MEMBERS) statCapped++;
            else if (fail < 0) { target = s; statJoinBack++; }
            else {
                // Otherwise the group may move forward to position fail, if it commutes with every group up to there.
                boolean fwd = false;
                if (wForward) {
                    // g must commute with every group from s + 1 through fail. All groups after
                    // fail already commute with the batch, since fail is the newest one that does
                    // not.
                    fwd = groupPasses(g, s + 1, fail);
                    if (!fwd) countBlocked(CAUSE_FORWARD, BLOCKERS_FORWARD, lastCause, fwdBlocker);
                }
                // Groups s+1 to fail slide down one place and g takes position fail. Example: s =
                // 2, fail = 5 moves slots 3, 4, 5 to 2, 3, 4 and g to 5. Ids do not change, so
                // order entries still find their slot through BY_ID.
                if (fwd) {
                    System.arraycopy(SLOTS, s + 1, SLOTS, s, fail - s);
                    SLOTS[fail] = g;
                    target = fail;
                    statJoinForward++;
                } else {
                    statBlocked++;
                    countBlocked(CAUSE_BACK, BLOCKERS_BACK, failCause, failSlot);
                }
            }
        }
        statPairChecks += MAX_PAIR_CHECKS - budget;
        if (target >= 0 && usedFine) statJoinFine++;
        // Flushing here empties SLOTS, so the new slot below lands at position 0. The snapshot
        // line after it then takes a fresh baseline.
        if (target < 0 && slotCount == MAX_SLOTS) flush("slotsFull");
        // The snapshot baseline is taken with the first slot.
        if (slotCount == 0) { takeSnapshot(SNAP); snapValid = true; }
        Slot slot;
        if (target >= 0) {
            slot = SLOTS[target];
            statMerged++;
            if (name != null) typeStat(name)[2]++;
        } else {
            target = slotCount;
            slot = SLOTS[target];
            if (slot == null) SLOTS[target] = slot = new Slot();
            slot.reset();
            // The id is the slot count at creation. Later forward moves change positions but not
            // ids, which stay unique, below MAX_SLOTS, until releaseSlots.
            slot.id = slotCount;
            BY_ID[slot.id] = slot;
            slot.type = type;
            slot.shader = sh[0];
            slot.format = format;
            slot.mode = mode;
            slot.flags = flags;
            slot.stride = stride;
            slot.vtx = takeBuilder();
            slot.uFlagsAnd = ~0;
            slotCount++;
        }
        // Logged against the order position before this append.
        if (texSinceRecord != 0) logDeferredTextures(orderCount);
        append(slot, mesh, vb, ib, ds, vc);
        // The index address dies with the mesh.
        xIdxAddr = 0;
        mesh.close();
        lastRecordedType = type;
        lastRecordedFormat = format;
        // Types that set shader textures themselves end the deferral of those slots.
        if ((flags & 0x80) != 0) { texDeferred &= ~1; lastTex0Type = type; }
        if ((flags & 0x100) != 0) texDeferred &= ~2;
        if ((flags & 0x200) != 0) texDeferred &= ~4;
        statRecorded++;
        if (name != null) typeStat(name)[1]++;
        armed = true;
        return true;
    }

    // Out parameter of DrawMergeTypes.flags, reused to avoid an allocation per call.
    private static final ShaderInstance[] SHADER_OUT = new ShaderInstance[1];

    /** Count a refusal by cause and by the type of the blocking group. */
    private static void countBlocked(long[] causes, Map<String, long[]> blockers, int cause, Slot by) {
        if (cause > 0 && cause < causes.length) causes[cause]++;
        if (by == null || !counting) return;
        String n = DrawMergeTypes.name(by.type);
        long[] c = blockers.get(n);
        // At most 300 blocker names. Further names are not counted.
        if (c == null && blockers.size() < 300) blockers.put(n, c = new long[1]);
        if (c != null) c[0]++;
    }

    private static void append(Slot slot, MeshData mesh, ByteBuffer vb, ByteBuffer ib,
                               MeshData.DrawState ds, int vc) {
        int m = slot.members;
        slot.ensureMembers(m + 1);
        // Raw bulk copy.
        int vbytes = vb.remaining();
        long dst = slot.vtx.reserve(vbytes);
        MemoryUtil.memCopy(MemoryUtil.memAddress(vb), dst, vbytes);
        statBytes += vbytes;
        slot.mVertexStart[m] = slot.vertexCount;
        slot.mVertexCount[m] = vc;
        if (ib != null) {
            // Index storage from the pool, taken lazily.
            if (slot.idx == null) slot.idx = takeBuilder();
            int ibytes = ib.remaining();
            long idst = slot.idx.reserve(ibytes);
            MemoryUtil.memCopy(MemoryUtil.memAddress(ib), idst, ibytes);
            slot.mIndexOffset[m] = slot.idxBytes;
            slot.idxBytes += ibytes;
            slot.mIndexBytes[m] = (byte) ds.indexType().bytes;
            slot.anyIndexed = true;
        } else {
            slot.mIndexOffset[m] = -1;
            slot.mIndexBytes[m] = 0;
        }
        slot.mIndexCount[m] = ds.indexCount();
        slot.vtxBytes += vbytes;
        slot.vertexCount += vc;
        slot.indexCount += ds.indexCount();

        arraycopy(XU, 0, slot.mFp, m * 6, 6);
        slot.mFpFlags[m] = xFlags;
        int nb = xBoxState == BOX_NONE ? 0 : xBoxN;
        slot.mBoxStart[m] = slot.boxes;
        slot.mBoxCount[m] = nb;
        slot.mBoxRun[m] = xRun;
        slot.mBoxState[m] = nb == 0 ? BOX_NONE : xBoxState;
        if (nb > 0) {
            slot.ensureBoxes(slot.boxes + nb);
            arraycopy(XOB, 0, slot.ob, slot.boxes * 6, nb * 6);
            if (xBoxState == BOX_READY) arraycopy(XPB, 0, slot.pb, slot.boxes * 6, nb * 6);
            slot.boxes += nb;
        }
        float[] u = slot.u;
        // The first member starts the union and its flags. Later members only widen the box and
        // clear flags.
        if (m == 0) { arraycopy(XU, 0, u, 0, 6); slot.uFlagsAnd = xFlags; }
        else {
            u[0] = Math.min(u[0], XU[0]); u[1] = Math.min(u[1], XU[1]);
            u[2] = Math.max(u[2], XU[2]); u[3] = Math.max(u[3], XU[3]);
            u[4] = Math.min(u[4], XU[4]); u[5] = Math.max(u[5], XU[5]);
            slot.uFlagsAnd &= xFlags;
        }
        slot.members = m + 1;
        if (orderCount == order.length) order = Arrays.copyOf(order, order.length * 2);
        // Example: slot id 5, member 3 is stored as 0x50003. MAX_SLOTS 768 and MAX_MEMBERS 65535
        // both fit their halves.
        order[orderCount++] = (slot.id << 16) | m;
    }

    // ---------- footprints ----------

    // Margin around projected footprints, set in {@link #open}.
    private static float pixelMarginX = 0.01f, pixelMarginY = 0.01f;

    // Cached P * MV and chunk offset, keyed by the routing flags and, with a chunk offset, the shader.
    private static boolean matValid;
    private static int matFlags;
    private static ShaderInstance matShader;
    // Elements of M = P * MV.
    private static double m00, m01, m02, m03, m10, m11, m12, m13,
        m20, m21, m22, m23, m30, m31, m32, m33;
    private static double cox, coy, coz;
    private static Slot fwdBlocker;

    /**
     * Footprint of the mesh at {@code addr} straight from the vertex memory:
     * the object space bounding box projected to an NDC screen box and a depth
     * range in [0, 1], written to {@code out} (stride 6). Returns the FP_* flags,
     * 0 when the footprint could not be proven.
     * With {@code fine} the vertices are also split into runs of {@link #xRun}
     * vertices whose object boxes go to {@link #XOB}; they are projected only
     * when needed, see {@link #xBoxes()}.
     */
    static int footprint(long addr, int vc, int stride, int typeFlags, ShaderInstance shader,
                         float[] out, boolean fine) {
        int run = BOX_RUN;
        int nb = (vc + run - 1) / run;
        // Too many boxes: stretch the runs (multiples of 12) to fit MAX_BOXES.
        if (nb > MAX_BOXES) {
            // Runs are rounded up to a multiple of 12, that is of both 3 and 4, so sequential
            // triangles and quads never straddle two runs. Example: vc = 2000 gives 84 runs of 24;
            // run = ((2047 / 48) + 11) / 12 * 12 = 48, so nb = 42.
            run = ((vc + MAX_BOXES - 1) / MAX_BOXES + 11) / 12 * 12;
            nb = (vc + run - 1) / run;
        }
        // One box adds nothing over the whole footprint, so fine boxes are kept only for two or
        // more runs.
        if (!fine || nb <= 1) nb = 0;
        xBoxN = nb;
        xRun = run;
        xBoxState = nb > 1 ? BOX_LAZY : BOX_NONE;

        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        if (nb == 0) {
            for (int i = 0; i < vc; i++, addr += stride) {
                float x = memGetFloat(addr), y = memGetFloat(addr + 4), z = memGetFloat(addr + 8);
                if (x < minX) minX = x; if (x > maxX) maxX = x;
                if (y < minY) minY = y; if (y > maxY) maxY = y;
                if (z < minZ) minZ = z; if (z > maxZ) maxZ = z;
            }
        } else {
            // Box bounds and the whole bounds in one pass.
            float[] ob = XOB;
            for (int i = 0, b = 0; b < nb; b++) {
                float bx0 = Float.POSITIVE_INFINITY, by0 = bx0, bz0 = bx0;
                float bx1 = Float.NEGATIVE_INFINITY, by1 = bx1, bz1 = bx1;
                int end = Math.min(vc, i + run);
                for (; i < end; i++, addr += stride) {
                    float x = memGetFloat(addr), y = memGetFloat(addr + 4), z = memGetFloat(addr + 8);
                    if (x < bx0) bx0 = x; if (x > bx1) bx1 = x;
                    if (y < by0) by0 = y; if (y > by1) by1 = y;
                    if (z < bz0) bz0 = z; if (z > bz1) bz1 = z;
                }
                int o = b * 6;
                ob[o] = bx0; ob[o + 1] = by0; ob[o + 2] = bz0;
                ob[o + 3] = bx1; ob[o + 4] = by1; ob[o + 5] = bz1;
                if (bx0 < minX) minX = bx0; if (bx1 > maxX) maxX = bx1;
                if (by0 < minY) minY = by0; if (by1 > maxY) maxY = by1;
                if (bz0 < minZ) minZ = bz0; if (bz1 > maxZ) maxZ = bz1;
            }
        }
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            xBoxState = BOX_NONE; // empty vertex data
            return 0;
        }
        // A single infinite vertex would turn the projection into NaN.
        if (!Float.isFinite(minX + maxX + minY + maxY + minZ + maxZ)) {
            xBoxState = BOX_NONE;
            return 0;
        }
        if (prepareMatrix(typeFlags, shader) && projectBox(minX, minY, minZ, maxX, maxY, maxZ, out, 0))
            return FP_BOUNDED | FP_DEPTH
                | ((typeFlags & 2) != 0 ? FP_OPAQUE : 0)
                | ((typeFlags & 4) != 0 ? FP_DEPTH_TESTED : 0);
        xBoxState = BOX_NONE;
        return 0;
    }

    /**
     * Cache M = P * MV and, for types drawn with a chunk offset, the shader's
     * CHUNK_OFFSET. False when the offset cannot be read.
     */
    private static boolean prepareMatrix(int typeFlags, ShaderInstance shader) {
        // 0x10: chunk offset, 8: scaled view.
        int key = typeFlags & 0x18;
        // The chunk offset is read from the shader, so it keys the cache only when flag 0x10 is
        // set.
        if (matValid && matFlags == key && ((key & 0x10) == 0 || matShader == shader))
            return true;
        matValid = false;
        double ox = 0, oy = 0, oz = 0;
        if ((typeFlags & 0x10) != 0) {
            if (shader == null || shader.CHUNK_OFFSET == null) return false;
            FloatBuffer fb = shader.CHUNK_OFFSET.getFloatBuffer();
            // Three floats are needed for x, y and z. A shorter buffer leaves the footprint
            // unproven.
            if (fb == null || fb.capacity() < 3) return false;
            ox = fb.get(0); oy = fb.get(1); oz = fb.get(2);
        }
        Matrix4f mv = RenderSystem.getModelViewMatrix(), p = RenderSystem.getProjectionMatrix();
        Matrix4f m = TMP_MAT.set(p).mul(mv);
        if ((typeFlags & 8) != 0) m.scale(0.99975586f, 0.99975586f, 0.99975586f); // 1 - 2^-12
        m00 = m.m00(); m01 = m.m01(); m02 = m.m02(); m03 = m.m03();
        m10 = m.m10(); m11 = m.m11(); m12 = m.m12(); m13 = m.m13();
        m20 = m.m20(); m21 = m.m21(); m22 = m.m22(); m23 = m.m23();
        m30 = m.m30(); m31 = m.m31(); m32 = m.m32(); m33 = m.m33();

        cox = ox; coy = oy; coz = oz;
        matFlags = key;
        matShader = shader;
        matValid = true;
        return true;
    }

    /**
     * NDC footprint of one object space box for the cached matrix, written to
     * {@code out} at offset {@code o} (stride 6), or false when a corner lies
     * at or behind the camera plane. The base corner is projected once; the
     * other corners add the projected edge vectors.
     */
    private static boolean projectBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                      float[] out, int o) {
        double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
        double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
        // The chunk offset moves only the base corner. The edges are differences and are computed
        // in double so large coordinates keep their extent.
        double bx = minX + cox, by = minY + coy, bz = minZ + coz;
        double ex = maxX - (double) minX, ey = maxY - (double) minY, ez = maxZ - (double) minZ;
        // JOML's mCR is column C, row R, so this is M * (x, y, z, 1) for the base corner. The
        // transform is linear before the divide, so every other corner is the base plus some of
        // the three edge vectors. Example: corner 5 (bits 1 and 4) = base + x edge + z edge.
        double px = m00 * bx + m10 * by + m20 * bz + m30;
        double py = m01 * bx + m11 * by + m21 * bz + m31;
        double pz = m02 * bx + m12 * by + m22 * bz + m32;
        double pw = m03 * bx + m13 * by + m23 * bz + m33;
        double xx = m00 * ex, xy = m01 * ex, xz = m02 * ex, xw = m03 * ex;
        double yx = m10 * ey, yy = m11 * ey, yz = m12 * ey, yw = m13 * ey;
        double zx = m20 * ez, zy = m21 * ez, zz = m22 * ez, zw = m23 * ez;
        for (int c = 0; c < 8; c++) {
            double cxx = px, cyy = py, czz = pz, cw = pw;
            if ((c & 1) != 0) { cxx += xx; cyy += xy; czz += xz; cw += xw; }
            if ((c & 2) != 0) { cxx += yx; cyy += yy; czz += yz; cw += yw; }
            if ((c & 4) != 0) { cxx += zx; cyy += zy; czz += zz; cw += zw; }
            // Written as !(cw > eps) so that a NaN w also fails. One corner at or behind the
            // camera plane makes the whole box unprovable.
            if (!(cw > 0.0001)) return false; // clipped/behind or non finite
            double inv = 1.0 / cw;
            double cx = cxx * inv, cy = cyy * inv, cz = czz * inv;
            if (cx < x0) x0 = cx; if (cx > x1) x1 = cx;
            if (cy < y0) y0 = cy; if (cy > y1) y1 = cy;
            if (cz < z0) z0 = cz; if (cz > z1) z1 = cz;
        }
        if (!Double.isFinite(x0 + x1 + y0 + y1 + z0 + z1)) return false;
        // Screen box padded by the pixel margin; NDC depth [-1, 1] mapped to [0, 1].
        out[o] = (float) x0 - pixelMarginX; out[o + 1] = (float) y0 - pixelMarginY;
        out[o + 2] = (float) x1 + pixelMarginX; out[o + 3] = (float) y1 + pixelMarginY;
        // Example: NDC depth -1 maps to 0, 0 to 0.5 and 1 to 1.
        out[o + 4] = (float) (z0 * 0.5 + 0.5); out[o + 5] = (float) (z1 * 0.5 + 0.5);
        return true;
    }

    /** {@link #projectBox} for a contiguous array of boxes. */
    private static boolean projectBoxes(float[] ob, float[] pb, int from, int n, int typeFlags, ShaderInstance shader) {
        if (!prepareMatrix(typeFlags, shader)) return false;
        for (int b = 0; b < n; b++) {
            int o = (from + b) * 6;
            if (!projectBox(ob[o], ob[o + 1], ob[o + 2], ob[o + 3], ob[o + 4], ob[o + 5], pb, o)) return false;
        }
        return true;
    }

    /**
     * All {@code count} triangle indices keep each triangle inside one run of
     * {@code boxVertices} vertices, so the run boxes cover the triangles.
     */
    private static boolean indicesLocal(long addr, int count, int bytes, int boxVertices) {
        // Only triangle lists can be tested three indices at a time.
        if (count % 3 != 0) return false;
        if (bytes == 2) {
            for (int k = 0; k < count; k += 3) {
                // The mask reads 16 bit indices as unsigned. Example: with runs of 24, indices 22,
                // 23, 24 span runs 0 and 1, so the check fails and the batch gets no fine boxes.
                int a = (memGetShort(addr + 2L * k) & 0xffff) / boxVertices;
                if ((memGetShort(addr + 2L * k + 2) & 0xffff) / boxVertices != a
                    || (memGetShort(addr + 2L * k + 4) & 0xffff) / boxVertices != a) return false;
            }
        } else {
            for (int k = 0; k < count; k += 3) {
                int a = memGetInt(addr + 4L * k);
                int b = memGetInt(addr + 4L * k + 4);
                int c = memGetInt(addr + 4L * k + 8);
                // 32 bit indices above Integer.MAX_VALUE read as negative and are refused rather
                // than divided.
                if (a < 0 || b < 0 || c < 0
                    || b / boxVertices != a / boxVertices
                    || c / boxVertices != a / boxVertices) return false;
            }
        }
        return true;
    }

    /** Fine boxes of the recording batch, projected on first use. */
    private static boolean xBoxes() {
        if (xBoxState == BOX_LAZY) {
            // Without an index buffer the runs, being multiples of 12, already hold whole
            // primitives. Recorded indices must be checked first.
            boolean ok = xIdxAddr == 0 || indicesLocal(xIdxAddr, xIdxCount, xIdxBytes, xRun);
            ok = ok && projectBoxes(XOB, XPB, 0, xBoxN, xTypeFlags, xShader);
            xBoxState = ok ? BOX_READY : BOX_NONE;
        }
        return xBoxState == BOX_READY;
    }

    /** Fine boxes of member {@code m} of a group, projected on first use. */
    private static boolean memberBoxes(Slot sl, int m) {
        byte st = sl.mBoxState[m];
        if (st == BOX_LAZY) {
            boolean ok = true;
            if (sl.mIndexOffset[m] >= 0) {
                long base = ((DrawMergeByteBufferBuilderAccessor) sl.idx).createTickController$pointer();
                ok = indicesLocal(base + sl.mIndexOffset[m], sl.mIndexCount[m], sl.mIndexBytes[m], sl.mBoxRun[m]);
            }
            ok = ok && projectBoxes(sl.ob, sl.pb, sl.mBoxStart[m], sl.mBoxCount[m], sl.flags, sl.shader);
            st = ok ? BOX_READY : BOX_NONE;
            sl.mBoxState[m] = st;
        }
        return st == BOX_READY;
    }

    /**
     * Two footprints commute when both are bounded and their screen boxes are
     * disjoint, or when one lies strictly in front of the other in depth, the
     * front one is opaque and the back one depth tested.
     */
    static boolean commute(float[] a, int ao, int af, float[] b, int bo, int bf) {
        if ((af & FP_BOUNDED) == 0 || (bf & FP_BOUNDED) == 0) return false;
        // Screen boxes are [x0, y0, x1, y1] at offsets 0 to 3. A strict gap on either axis means
        // no pixel can be shared.
        if (a[ao + 2] < b[bo] || b[bo + 2] < a[ao] || a[ao + 3] < b[bo + 1] || b[bo + 3] < a[ao + 1]) return true;
        if ((af & FP_DEPTH) != 0 && (bf & FP_DEPTH) != 0) {
            // The 4e-6 gap keeps depth ranges that touch, or differ only by rounding, from
            // counting as in front.
            if (a[ao + 5] + 4e-6f < b[bo + 4] && (af & FP_OPAQUE) != 0 && (bf & FP_DEPTH_TESTED) != 0) return true; // a in front of b
            if (b[bo + 5] + 4e-6f < a[ao + 4] && (bf & FP_OPAQUE) != 0 && (af & FP_DEPTH_TESTED) != 0) return true; // b in front of a
        }
        return false;
    }

    /** Why a pair that does not commute fails, for the stats. */
    private static int cause(float[] a, int ao, int af, float[] b, int bo, int bf) {
        if ((af & FP_BOUNDED) == 0 || (bf & FP_BOUNDED) == 0) return C_UNBOUNDED;
        if (a[ao + 5] + 4e-6f < b[bo + 4])
            return (af & FP_OPAQUE) == 0 ? C_CLOSER_TRANSLUCENT : C_NOT_TESTED;
        if (b[bo + 5] + 4e-6f < a[ao + 4])
            return (bf & FP_OPAQUE) == 0 ? C_CLOSER_TRANSLUCENT : C_NOT_TESTED;
        return C_DEPTH_OVERLAP;
    }

    private static boolean pairCommutes(float[] au, int auo, int af, float[] apb, int apo, int an,
                                        float[] bu, int buo, int bf, float[] bpb, int bpo, int bn) {
        // Every commute test beyond the cheap ones spends budget. Once it is gone the pair counts
        // as not commuting, which only costs a merge, never a wrong order.
        if (--budget < 0) { lastCause = C_BUDGET; return false; }
        if (commute(au, auo, af, bu, buo, bf)) return true; // Common case: whole boxes commute.
        // Parsed as (an <= 0 && bn <= 0) || unbounded. Without fine boxes on either side, or
        // without bounds, nothing finer can be tried.
        if (an <= 0 && bn <= 0 || (af & FP_BOUNDED) == 0 || (bf & FP_BOUNDED) == 0) {
            lastCause = cause(au, auo, af, bu, buo, bf);
            return false;
        }
        float[] ab = an > 0 ? apb : au;
        float[] bb = bn > 0 ? bpb : bu;
        int ao = an > 0 ? apo : auo;
        int bo = bn > 0 ? bpo : buo;
        // A side without fine boxes takes part as one box, its whole footprint.
        int na = Math.max(an, 1), nbx = Math.max(bn, 1);
        for (int i = 0; i < na; i++) {
            int ai = ao + i * 6;
            // A box of a commuting with the whole of b commutes with each of b's boxes.
            if (commute(ab, ai, af, bu, buo, bf)) continue;
            for (int j = 0; j < nbx; j++) {
                int bj = bo + j * 6;
                if (--budget < 0) { lastCause = C_BUDGET; return false; }
                if (!commute(ab, ai, af, bb, bj, bf)) {
                    lastCause = cause(ab, ai, af, bb, bj, bf);
                    return false;
                }
            }
        }
        // Set only on success, so statJoinFine counts joins that needed the fine test.
        usedFine = true;
        return true;
    }

    /** The recording batch commutes with every member of a group. */
    private static boolean xPasses(Slot sl) {
        // The union is a coarse filter; a miss falls through to the members.
        if (commute(XU, 0, xFlags, sl.u, 0, sl.uFlagsAnd)) return true;
        if ((xFlags & FP_BOUNDED) == 0) { lastCause = C_UNBOUNDED; return false; }
        int xn = -1;
        for (int m = 0; m < sl.members; m++) {
            int mo = m * 6;
            if (--budget < 0) { lastCause = C_BUDGET; return false; }
            if (commute(XU, 0, xFlags, sl.mFp, mo, sl.mFpFlags[m])) continue;
            // Computed once per call and only when some member fails the coarse test, so the
            // projection of the batch's fine boxes is paid at most once.
            if (xn < 0) xn = wFine && xBoxes() ? xBoxN : 0;
            // Unbounded members have no projected boxes. Their fine boxes are never projected.
            boolean mb = wFine && (sl.mFpFlags[m] & FP_BOUNDED) != 0 && memberBoxes(sl, m);
            if (!pairCommutes(XU, 0, xFlags, XPB, 0, xn, sl.mFp, mo, sl.mFpFlags[m],
                    sl.pb, sl.mBoxStart[m] * 6, mb ? sl.mBoxCount[m] : 0)) return false;
        }
        return true;
    }

    /** Group {@code g} commutes with every member of the groups {@code from..to}. */
    private static boolean groupPasses(Slot g, int from, int to) {
        fwdBlocker = null;
        for (int t = from; t <= to; t++) {
            Slot y = SLOTS[t];
            // uFlagsAnd is the AND over members, so the union counts as opaque, depth tested or
            // bounded only when every member is. That keeps the union test conservative.
            if (commute(g.u, 0, g.uFlagsAnd, y.u, 0, y.uFlagsAnd)) continue;
            for (int gm = 0; gm < g.members; gm++) {
                int go = gm * 6;
                int gf = g.mFpFlags[gm];
                if (--budget < 0) { lastCause = C_BUDGET; fwdBlocker = y; return false; }
                if (commute(g.mFp, go, gf, y.u, 0, y.uFlagsAnd)) continue;
                if ((gf & FP_BOUNDED) == 0) { lastCause = C_UNBOUNDED; fwdBlocker = y; return false; }
                boolean gb = wFine && memberBoxes(g, gm);
                for (int ym = 0; ym < y.members; ym++) {
                    int yo = ym * 6;
                    if (--budget < 0) { lastCause = C_BUDGET; fwdBlocker = y; return false; }
                    if (commute(g.mFp, go, gf, y.mFp, yo, y.mFpFlags[ym])) continue;
                    boolean yb = wFine && (y.mFpFlags[ym] & FP_BOUNDED) != 0 && memberBoxes(y, ym);
                    if (!pairCommutes(g.mFp, go, gf, g.pb, g.mBoxStart[gm] * 6, gb ? g.mBoxCount[gm] : 0,
                            y.mFp, yo, y.mFpFlags[ym], y.pb, y.mBoxStart[ym] * 6, yb ? y.mBoxCount[ym] : 0)) {
                          fwdBlocker = y; return false;
                    }
                }
            }
        }
        return true;
    }

    // ---------- barriers ----------

    /** A setShaderTexture call inside the window: deferred when allowed, a barrier otherwise. */
    public static void shaderTexture(int slot, String cause) {
        if (!armed || replaying || Thread.currentThread() != renderThread) return;
        if (wTex && slot >= 0 && slot < TEX_SAVED.length) {
            if (slot >= DrawMergeRenderSystemAccessor.createTickController$shaderTextures().length) return;
            // One bit per slot, so only slots below 32 can be deferred.
            texDeferred |= 1 << slot;
            // logged at the next record() or flush
            texSinceRecord |= 1 << slot;
            statTexDeferred++;
            return;
        }
        barrier(cause);
    }

    /** A drawing state change outside of recorded batches: flush what is recorded. */
    public static void barrier(String cause) {
        if (!armed || replaying || Thread.currentThread() != renderThread) return;
        statBarriers++;
        long[] c = BARRIER_CAUSES.get(cause);
        // At most 256 causes are kept. The barrier still flushes when its cause is not counted.
        if (c == null && BARRIER_CAUSES.size() < 256) BARRIER_CAUSES.put(cause, c = new long[1]);
        if (c != null) c[0]++;
        flush(cause);
    }

    /** Draw the recorded groups and release the slots. */
    public static void flush(String cause) {
        // A flush called from inside the replay returns here. Draws made by the replay must not
        // flush the slots being drawn.
        if (slotCount == 0 || replaying) { armed = false; return; }
        long t0 = System.nanoTime();
        replaying = true;
        armed = false;
        boolean restoreSnapshot = false;
        try {
            if (snapValid) {
                // State changed without a barrier: draw with the recorded state, then put the current one back.
                takeSnapshot(CUR);
                if (!sameSnapshot()) {
                    statSilentState++;
                    applySnapshot(SNAP);
                    restoreSnapshot = true;
                }
            }
            flushUsedRing = false;
            if (texSinceRecord != 0) logDeferredTextures(orderCount);
            // Save the current textures of the deferred slots; the draws may change them.
            int tex = texDeferred;
            if (tex != 0) {
                int[] arr = DrawMergeRenderSystemAccessor.createTickController$shaderTextures();
                for (int i = 0; i < arr.length && i < TEX_SAVED.length; i++)
                    if ((tex & (1 << i)) != 0) TEX_SAVED[i] = arr[i];
            }
            if (DrawMergeVerify.wanted()) DrawMergeVerify.verifyAndDraw();
            else drawGroups();
            restoreLeftovers();
            for (int i = 0; tex != 0; i++, tex >>>= 1)
                if ((tex & 1) != 0) { RenderSystem.setShaderTexture(i, TEX_SAVED[i]); statTexRestored++; }
            if (verifyTex != null) checkTextures();
        } catch (Throwable t) {
            disabledReason = "exception during flush: " + t;
            LOGGER.error("[CTC] drawMerge flush failed, turned off for the session", t);
        } finally {
            if (restoreSnapshot) {
                applySnapshot(CUR);
            }
            // The slots are released even after a failure, so the next window starts empty and the
            // builders go back to the pool.
            releaseSlots();
            replaying = false;
            statFlushes++;
            statFlushNanos += System.nanoTime() - t0;
        }
    }

    /** Draws every group once, in slot order, through the ring when available. */
    static void drawGroups() {
        boolean useRing = ring && !KILL_RING && IrisRingUpload.beginExternal();
        boolean keep = useRing && shaderKeep && !KILL_KEEP;
        try {
            for (int s = 0; s < slotCount; s++) {
                Slot sl = SLOTS[s];
                // Keep the program when the next group uses the same shader.
                boolean keepClear = keep && s + 1 < slotCount && SLOTS[s + 1].shader == sl.shader;
                drawSlot(sl, useRing, keepClear);
            }
        } finally {
            if (useRing) {
                ShaderKeep.flushExternal();
                IrisRingUpload.endExternal();
                flushUsedRing = IrisRingUpload.lastExternalUsedRing;
            }
        }
    }

    private static void drawSlot(Slot slot, boolean useRing, boolean keepClear) {
        ByteBufferBuilder.Result vres = slot.vtx.build();
        // A null result means no bytes were written, so the group has nothing to draw.
        if (vres == null) return;
        // The narrowest index type for the merged vertex count. A group of 16 bit members can
        // still need 32 bit indices once the counts are added up.
        VertexFormat.IndexType type = VertexFormat.IndexType.least(slot.vertexCount);
        MeshData mesh = new MeshData(vres,
            new MeshData.DrawState(slot.format, slot.vertexCount, slot.indexCount, slot.mode, type));
        if (slot.anyIndexed) {
            ByteBufferBuilder.Result ires = buildIndices(slot, 0, slot.members, type);
            ((MeshDataIndexBufferAccessor) mesh).createTickController$setIndexBuffer(ires);
        }
        setupChecked(slot);
        // When the ring does not take the mesh it goes through the normal upload path.
        if (!useRing || !IrisRingUpload.drawExternal(mesh, keepClear)) BufferUploader.drawWithShader(mesh);
        slot.type.clearRenderState();
        statDraws++;
    }

    /** Sets up the slot's render state and turns merging off if it binds another shader than recorded. */
    private static void setupChecked(Slot slot) {
        slot.type.setupRenderState();
        // The merge decision assumed the shader seen at record time. Any other shader after setup
        // disables merging from the next window on.
        if (RenderSystem.getShader() != slot.shader) {
            statShaderMismatch++;
            if (disabledReason == null) {
                disabledReason = "shader self check failed for " + DrawMergeTypes.name(slot.type);
                LOGGER.warn("[CTC] drawMerge turned off for the session: {}", disabledReason);
            }
        }
    }

    static void drawChecked(Slot slot, MeshData mesh) {
        setupChecked(slot);
        BufferUploader.drawWithShader(mesh);
        slot.type.clearRenderState();
    }

    /**
     * Index buffer for the members {@code from..to}: recorded indices shifted
     * by the member's vertex start, sequential indices for members without.
     */
    static ByteBufferBuilder.Result buildIndices(Slot slot, int from, int to, VertexFormat.IndexType type) {
        if (indexScratch == null) indexScratch = new ByteBufferBuilder(65536);
        int count = 0;
        for (int i = from; i < to; i++) count += slot.mIndexCount[i];
        int bytes = type.bytes;
        long dst = indexScratch.reserve(count * bytes);
        long src = slot.idx != null ? ((DrawMergeByteBufferBuilderAccessor) slot.idx).createTickController$pointer() : 0;
        // Indices are relative to the first member built. When from > 0 the first member's start
        // maps to 0, so a partial buffer fits a mesh that starts at that member's vertices.
        int baseShift = from < to ? slot.mVertexStart[from] : 0;
        for (int i = from; i < to; i++) {
            int base = slot.mVertexStart[i] - baseShift;
            int n = slot.mIndexCount[i];
            if (slot.mIndexOffset[i] >= 0) {
                long p = src + slot.mIndexOffset[i];
                boolean shortIn = slot.mIndexBytes[i] == 2;
                for (int k = 0; k < n; k++) {
                    // Each recorded index is shifted by the member's vertex start within the
                    // merged buffer. Example: members with 400 and 200 vertices start at 0 and
                    // 400, so index 3 of the second member becomes 403. The output type was chosen
                    // from the total vertex count, so the shifted value always fits it.
                    int v = (shortIn ? memGetShort(p + 2L * k) & 0xffff : memGetInt(p + 4L * k)) + base;
                    if (bytes == 2) MemoryUtil.memPutShort(dst, (short) v);
                    else MemoryUtil.memPutInt(dst, v);
                    dst += bytes;
                }
            } else if (slot.mode == VertexFormat.Mode.QUADS) {
                // Two triangles per quad.
                int quads = n / 6;
                for (int q = 0; q < quads; q++) {
                    int v = base + q * 4;
                    dst = put(dst, bytes, v);
                    dst = put(dst, bytes, v + 1);
                    dst = put(dst, bytes, v + 2);
                    dst = put(dst, bytes, v + 2);
                    dst = put(dst, bytes, v + 3);
                    dst = put(dst, bytes, v);
                }
            } else {
                for (int k = 0; k < n; k++) dst = put(dst, bytes, base + k);
            }
        }
        return indexScratch.build();
    }

    private static long put(long dst, int bytes, int v) {
        if (bytes == 2) MemoryUtil.memPutShort(dst, (short) v);
        else MemoryUtil.memPutInt(dst, v);
        return dst + bytes;
    }

    /**
     * Leaves the state the unmerged draws would have left: the last recorded
     * type (and the texture 0 owner) set up again and its immediate vertex
     * buffer bound.
     */
    private static void restoreLeftovers() {
        RenderType last = lastRecordedType;
        if (last == null || slotCount == 0) return;
        Slot lastSlot = SLOTS[slotCount - 1];
        boolean otherType = lastSlot.type != last;
        RenderType tex0 = lastTex0Type;
        // Slot 0 is set up again only when a type other than the last set it, no later deferral
        // replaced it, and the last texture 0 group drawn was some other type.
        if (tex0 != null && tex0 != last && (texDeferred & 1) == 0 && lastTex0Drawn() != tex0) {
            tex0.setupRenderState();
            tex0.clearRenderState();
            statTex0Setup++;
            otherType = true;
        }
        if (otherType) {
            last.setupRenderState();
            last.clearRenderState();
        }
        // After the ring path, or after setting up another type, the last format's immediate
        // buffer is bound again so the array buffer binding matches an unmerged draw.
        if ((otherType || flushUsedRing) && lastRecordedFormat != null) {
            VertexBuffer vb = DrawMergeBufferUploaderInvoker.createTickController$bindImmediateBuffer(lastRecordedFormat);
            if (flushUsedRing && vb != null) {
                GlStateManager._glBindBuffer(34962, // GL_ARRAY_BUFFER
                    ((DrawMergeVertexBufferAccessor) vb).createTickController$vertexBufferId());
            }
        }
    }

    /** Logs the current values of the slots deferred since the last record at order position {@code pos}. */
    private static void logDeferredTextures(int pos) {
        int[] arr = DrawMergeRenderSystemAccessor.createTickController$shaderTextures();
        int m = texSinceRecord;
        texSinceRecord = 0;
        for (int i = 0; m != 0; i++, m >>>= 1) {
            if ((m & 1) == 0 || i >= arr.length) continue;
            if (texLogCount == texLogPos.length) {
                // The three log arrays grow together and stay index aligned.
                int c = texLogCount * 2;
                texLogPos = Arrays.copyOf(texLogPos, c);
                texLogSlot = Arrays.copyOf(texLogSlot, c);
                texLogVal = Arrays.copyOf(texLogVal, c);
            }
            texLogPos[texLogCount] = pos;
            texLogSlot[texLogCount] = i;
            texLogVal[texLogCount] = arr[i];
            texLogCount++;
        }
    }

    /** Compares the shader textures after the flush with the expected ones, turning merging off on a mismatch. */
    private static void checkTextures() {
        int[] want = verifyTex;
        verifyTex = null;
        int[] arr = DrawMergeRenderSystemAccessor.createTickController$shaderTextures();
        statTexChecks++;
        for (int i = 0; i < arr.length && i < want.length; i++) {
            if (arr[i] != want[i]) {
                statTexMismatch++;
                if (disabledReason == null) {
                    disabledReason = "shader texture state check failed (slot " + i + ": " + arr[i] + " instead of "
                        + want[i] + ")";
                    LOGGER.warn("[CTC] drawMerge turned off for the session: {}", disabledReason);
                }
                return;
            }
        }
    }

    private static RenderType lastTex0Drawn() {
        for (int s = slotCount - 1; s >= 0; s--)
            if ((SLOTS[s].flags & 0x80) != 0) return SLOTS[s].type;
        return null;
    }

    private static void releaseSlots() {
        for (int s = 0; s < slotCount; s++) {
            Slot sl = SLOTS[s];
            if (sl.vtx != null) { giveBuilder(sl.vtx, sl.vtxBytes); sl.vtx = null; }
            if (sl.idx != null) { giveBuilder(sl.idx, sl.idxBytes); sl.idx = null; }
            sl.reset(); // arrays stay allocated for the next use
        }
        // Ids run from 0 to slotCount - 1, so clearing that range empties BY_ID.
        for (int i = 0; i < slotCount; i++) BY_ID[i] = null;
        slotCount = 0;
        orderCount = 0;
        lastRecordedType = null;
        lastRecordedFormat = null;
        lastTex0Type = null;
        texDeferred = 0;
        texSinceRecord = 0;
        texLogCount = 0;
        verifyTex = null;
        snapValid = false;
        armed = false;
        if (indexScratch != null) resetBuilder(indexScratch);
    }

    /** Back to an empty builder. */
    static void resetBuilder(ByteBufferBuilder b) {
        // Building and closing the result, then discarding, leaves the builder empty so it can be
        // reused.
        ByteBufferBuilder.Result r = b.build();
        if (r != null) r.close();
        b.discard();
    }

    private static final ArrayList<Long> POOL_SIZES = new ArrayList<>();
    private static long pooledBytes;

    /** LIFO reuse: the most recently used builder first. */
    private static ByteBufferBuilder takeBuilder() {
        int n = POOL.size();
        if (n == 0) return new ByteBufferBuilder(1 << 14);
        // POOL and POOL_SIZES are parallel lists. Removing from the end of both keeps them aligned
        // and gives LIFO reuse.
        pooledBytes -= POOL_SIZES.remove(n - 1);
        return POOL.remove(n - 1);
    }

    private static void giveBuilder(ByteBufferBuilder b, long usedBytes) {
        try {
            resetBuilder(b);
        } catch (Throwable t) {
            // a builder in an unknown state is closed instead of recycled
            b.close();
            return;
        }
        // The accounted size is at least 16 KiB and the larger of the bytes used and the builder's
        // capacity.
        long size = Math.max(1 << 14, Math.max(usedBytes, ((DrawMergeByteBufferBuilderAccessor) b).createTickController$capacity()));
        // The pool keeps at most 48 builders, none over 8 MiB and 32 MiB in total. Anything else
        // is closed.
        if (POOL.size() >= MAX_POOLED_BUILDERS || size > MAX_POOLED_BYTES || pooledBytes + size > MAX_POOL_TOTAL) {
            b.close();
            return;
        }
        POOL.add(b);
        POOL_SIZES.add(size);
        pooledBytes += size;
    }

    /** Close the pooled builders and the index scratch. */
    public static void trim() {
        // Pooled builders may be in use inside a window or replay, so trimming waits until neither
        // is active.
        if (window || replaying) return;
        for (ByteBufferBuilder b : POOL) b.close();
        POOL.clear();
        POOL_SIZES.clear();
        pooledBytes = 0;
        if (indexScratch != null) { indexScratch.close(); indexScratch = null; }
    }

    // ---------- snapshot proof ----------

    private static void takeSnapshot(float[] d) {
        float[] c = RenderSystem.getShaderColor(), f = RenderSystem.getShaderFogColor();
        for (int i = 0; i < 4; i++) { d[i] = c[i]; d[4 + i] = f[i]; }
        RenderSystem.getModelViewMatrix().get(d, 8);
        RenderSystem.getProjectionMatrix().get(d, 24);
        RenderSystem.getTextureMatrix().get(d, 40);
        Vector3f[] l = DrawMergeRenderSystemAccessor.createTickController$lights();
        for (int i = 0; i < 2; i++) {
            Vector3f v = l[i];
            // A null light is stored as NaN. Float.NaN has one bit pattern, so two null lights
            // compare equal bitwise.
            d[56 + 3 * i] = v == null ? Float.NaN : v.x;
            d[57 + 3 * i] = v == null ? Float.NaN : v.y;
            d[58 + 3 * i] = v == null ? Float.NaN : v.z;
        }
        RenderSystem.getModelViewStack().get(d, 62);
    }

    /** The model view stack top equals the active model view matrix. */
    private static boolean stackApplied() {
        RenderSystem.getModelViewStack().get(STACK_A, 0);
        RenderSystem.getModelViewMatrix().get(STACK_B, 0);
        for (int i = 0; i < 16; i++)
            if (Float.floatToRawIntBits(STACK_A[i]) != Float.floatToRawIntBits(STACK_B[i])) return false;
        return true;
    }

    /** Bitwise: any change counts, including +-0 and NaN. */
    private static boolean sameSnapshot() {
        for (int i = 0; i < SNAP.length; i++)
            if (Float.floatToRawIntBits(SNAP[i]) != Float.floatToRawIntBits(CUR[i])) return false;
        return true;
    }

    /** Writes a snapshot back; light vectors that are null are left alone. */
    private static void applySnapshot(float[] d) {
        float[] c = RenderSystem.getShaderColor(), f = RenderSystem.getShaderFogColor();
        for (int i = 0; i < 4; i++) { c[i] = d[i]; f[i] = d[4 + i]; }
        RenderSystem.getModelViewMatrix().set(d, 8);
        RenderSystem.getProjectionMatrix().set(d, 24);
        RenderSystem.getTextureMatrix().set(d, 40);
        Vector3f[] l = DrawMergeRenderSystemAccessor.createTickController$lights();
        for (int i = 0; i < 2; i++)
            if (l[i] != null) l[i].set(d[56 + 3 * i], d[57 + 3 * i], d[58 + 3 * i]);
        RenderSystem.getModelViewStack().set(d, 62);
    }

    private static void checkSnapshot() {
        if (!snapValid) return;
        takeSnapshot(CUR);
        if (sameSnapshot()) return;
        flush("silentState");
    }

    // ---------- stats ----------

    /**
     * Per type counters: batches, recorded, merged. Bounded: beyond 400 types
     * new names collect under one label.
     */
    private static long[] typeStat(String name) {
        long[] s = TYPE_COUNTS.get(name);
        if (s == null) {
            // Beyond 400 names, new types share one counter.
            if (TYPE_COUNTS.size() >= 400) name = "(other types)";
            s = TYPE_COUNTS.computeIfAbsent(name, k -> new long[3]);
        }
        return s;
    }

    public static void resetStats() {
        statFrames = statWindows = statBatches = statRecorded = statDraws = statMerged = statBarriers = statFlushes = 0;
        statIneligible = statSilentState = statShaderMismatch = statBytes = statNoBounds = 0;
        statJoinBack = statJoinForward = statJoinFine = statNoGroup = statLookback = statBlocked = statCapped = statPairChecks = 0;
        statRecordNanos = statFlushNanos = 0;
        statFmt = statVeil = statViewOffsetStack = statTexDeferred = statTexRestored = statTex0Setup = 0;
        statTexChecks = statTexMismatch = 0;
        Arrays.fill(CAUSE_BACK, 0);
        Arrays.fill(CAUSE_FORWARD, 0);
        BLOCKERS_BACK.clear();
        BLOCKERS_FORWARD.clear();
        BARRIER_CAUSES.clear();
        TYPE_COUNTS.clear();
        Arrays.fill(INELIGIBLE_REASONS, 0);
    }

    /** On, or off with the reason. */
    public static String state() {
        // The launch kill is reported first, since it overrides every other switch.
        if (KILL) return "off (-Dctc.drawMerge=false)";
        if (disabledReason != null) return "off (" + disabledReason + ")";
        if (!enabled) return "off (config)";
        if (!hooksReady()) return "off (hooks " + hooksDetail + ")";
        return "on";
    }

    /**
     * Totals per frame: batches, draws, merged and recorded meshes, barriers,
     * ineligible batches and copied bytes, plus the correctness counters.
     */
    public static String describe() {
        // At least 1, so the per frame figures never divide by zero.
        long f = Math.max(1, statFrames);
        return String.format(java.util.Locale.ROOT,
            "drawMerge %s: %d frames, per frame %.1f batches (type changes) -> %.1f draws (%.1f merged, %.1f recorded), %.1f barriers, %.1f ineligible, %.1f KB copied; unbounded %d, silentState %d, shaderMismatch %d, verify %s",
            state(), statFrames, (double) statBatches / f, (double) (statBatches - statMerged) / f,
            (double) statMerged / f, (double) statRecorded / f, (double) statBarriers / f,
            (double) statIneligible / f, statBytes / 1024.0 / f,
            statNoBounds, statSilentState, statShaderMismatch, DrawMergeVerify.describe());
    }

    /** Full report: switches, texture deferral, placement, refusal causes, cpu time and the type lists. */
    public static void appendReport(StringBuilder sb, int topTypes) {
        long f = Math.max(1, statFrames);
        double fd = f;
        sb.append(describe()).append('\n');
        sb.append(String.format(java.util.Locale.ROOT,
            "  switches: fineBoxes=%s forward=%s ring=%s shaderKeep=%s textureDefer=%s%n",
            fineBoxes && !KILL_FINE, forward && !KILL_FORWARD, ring && !KILL_RING,
            shaderKeep && !KILL_KEEP, textureDefer && !KILL_TEX));
        sb.append(String.format(java.util.Locale.ROOT,
            "  setShaderTexture deferred (no barrier) per frame %.1f (total %d); slots put back %d, slot 0 set up again %d; texture state checks %d, mismatches %d%n",
            statTexDeferred / fd, statTexDeferred, statTexRestored, statTex0Setup,
            statTexChecks, statTexMismatch));
        sb.append(String.format(java.util.Locale.ROOT,
            "  placement per frame: joined back %.1f, joined forward %.1f (fine boxes needed %.1f); new group: no group of the type in reach %.1f, lookback %.1f, refused %.1f, capped %.1f%n",
            statJoinBack / fd, statJoinForward / fd, statJoinFine / fd, statNoGroup / fd,
            statLookback / fd, statBlocked / fd, statCapped / fd));
        sb.append("  refused, batch cannot move back (per frame):");
        appendCauses(sb, CAUSE_BACK, fd);
        appendTop(sb, "    blocked by group", BLOCKERS_BACK, fd, 8);
        sb.append("  refused, group cannot move forward (per frame):");
        appendCauses(sb, CAUSE_FORWARD, fd);
        appendTop(sb, "    blocked by group", BLOCKERS_FORWARD, fd, 8);
        sb.append(String.format(java.util.Locale.ROOT,
            "  cpu per frame: record %.3f ms, flush %.3f ms, %.0f proof checks; not recorded: format %.1f, viewOffsetStack %.1f, veilDynamicBuffers %.1f%n",
            statRecordNanos / 1e6 / fd, statFlushNanos / 1e6 / fd, statPairChecks / fd,
            statFmt / fd, statViewOffsetStack / fd, statVeil / fd));
        sb.append("  ").append(IrisRingUpload.describe()).append('\n');
        sb.append(String.format(java.util.Locale.ROOT,
            "  shaderKeep: kept %d, cleared %d, late %d%n",
            ShaderKeep.statKept, ShaderKeep.statCleared, ShaderKeep.statLate));
        java.util.List<Map.Entry<String, long[]>> types = new java.util.ArrayList<>(TYPE_COUNTS.entrySet());
        types.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        sb.append("  flushes by render type (per frame: batches / recorded / merged):\n");
        int n = 0;
        for (Map.Entry<String, long[]> e : types) {
            if (n++ >= topTypes) break;
            long[] v = e.getValue();
            sb.append(String.format(java.util.Locale.ROOT, "    %7.2f %7.2f %7.2f  %s%n",
                v[0] / fd, v[1] / fd, v[2] / fd, e.getKey()));
        }
        java.util.List<Map.Entry<String, long[]>> causes = new java.util.ArrayList<>(BARRIER_CAUSES.entrySet());
        causes.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        sb.append("  barriers by cause (per frame):\n");
        n = 0;
        for (Map.Entry<String, long[]> e : causes) {
            if (n++ >= 20) break;
            sb.append(String.format(java.util.Locale.ROOT, "    %7.2f  %s%n",
                e.getValue()[0] / fd, e.getKey()));
        }
        sb.append("  ineligible by reason (per frame):");
        for (int i = 1; i < INELIGIBLE_REASONS.length; i++)
            if (INELIGIBLE_REASONS[i] > 0)
                sb.append(String.format(java.util.Locale.ROOT, " %s=%.2f", DrawMergeTypes.REASONS[i], INELIGIBLE_REASONS[i] / fd));
        sb.append('\n');
        // Shard classes met but not classified, with the number of render types refused for them.
        for (Map.Entry<String, Integer> e : DrawMergeTypes.UNKNOWN_SHARDS.entrySet())
            sb.append("  unknown shard (render types refused: ").append(e.getValue()).append("): ")
                .append(e.getKey().length() > 300 ? e.getKey().substring(0, 300) : e.getKey()).append('\n');
    }

    private static void appendCauses(StringBuilder sb, long[] c, double fd) {
        for (int i = 1; i < c.length; i++)
            if (c[i] > 0) sb.append(String.format(java.util.Locale.ROOT, " %s=%.2f", CAUSES[i], c[i] / fd));
        sb.append('\n');
    }

    private static void appendTop(StringBuilder sb, String label, Map<String, long[]> map, double fd, int top) {
        java.util.List<Map.Entry<String, long[]>> list = new java.util.ArrayList<>(map.entrySet());
        list.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        int n = 0;
        for (Map.Entry<String, long[]> e : list) {
            if (n++ >= top) break;
            sb.append(String.format(java.util.Locale.ROOT, "%s %7.2f  %s%n", label, e.getValue()[0] / fd, e.getKey()));
        }
    }

    static Slot slot(int id) { return BY_ID[id]; }
}
