package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.mixin.client.StatueAgeableListModelInvoker;
import com.example.createtickcontroller.mixin.client.StatueBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.StatueByteBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.StatueModelPartAccessor;
import com.example.createtickcontroller.mixin.client.StatuePoseAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;
import net.neoforged.fml.ModList;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;

/** Replays a statue's body geometry from a snapshot instead of re-running the model.
 *
 * <p>After a statue renders once by live emission this stashes the emitted vertex bytes
 * and later frames whose model-driving state matches the key re-send those bytes instead
 * of walking the model tree. A state change (pose matrices, part transforms, visibility,
 * light, overlay, color) misses the key and the frame renders live.
 *
 * <p>Trust comes from self-checks: at most about once per {@link #CHECK_NANOS} (plus a
 * random jitter) a frame re-renders live and its element bytes are compared with the
 * snapshot. A mismatch blocks that statue for a while; repeated mismatches disable the
 * feature for the session. Each capture stores the exact byte count; replay length is
 * verified before any byte is sent.
 *
 * <p>Any mod in the {@link #BLOCKING_MOD} list switches it off, as does an active shader
 * pack. */
public final class StatueBodyReplay {

    /**
     * These are begin's results. CAPTURE means the caller renders live and then calls captureEnd.
     */
    public static final int LIVE = 0;
    public static final int DONE = 1;
    public static final int CAPTURE = 2;

    /** Min interval between capture-and-check cycles per statue. */
    private static final long CHECK_NANOS = 1_000_000_000L;

    /**
     * A difference blocks the statue for 60 s, a refused capture for 10 s, and 3 differences in
     * total turn replay off.
     */
    private static final long MISMATCH_BLOCK_NANOS = 60_000_000_000L;
    private static final long REFUSED_BLOCK_NANOS = 10_000_000_000L;
    private static final int MAX_MISMATCHES = 3;

    private static final String MODEL_CLASS = "fuzs.strawstatues.client.model.StrawStatueModel";

    /** First loaded mod that can change model geometry or textures outside what the key sees,
     * or null when none is installed. */
    private static final String BLOCKING_MOD = detectBlockingMod();

    static boolean broken;
    private static Class<?> modelClass;

    /** Key: identity refs and scalar snapshots of the model inputs replay can see (pose,
     * normal matrix, light, overlay, color, young flag and every part's transform). */
    private static int[] keys = new int[512];
    private static int keyLen;
    private static Object[] refList = new Object[64];
    private static int refLen;

    // Pending capture, consumed by captureEnd.
    private static StatueState capState;
    private static StatueBufferBuilderAccessor capBuilder;
    private static ByteBufferBuilder capBytes;
    private static int capStartOffset;
    private static int capStartVertices;
    private static boolean capCheck;

    private static int[] checkScratch = new int[4096];

    // Counters for statusLines.
    static long replayed, replayedVertices, live, captures, checks, checkMismatches, refused, mismatchTotal;

    private StatueBodyReplay() {}

    /**
     * Any failure while querying the mod list counts as no blocking mod.
     */
    private static String detectBlockingMod() {
        try {
            ModList ml = ModList.get();
            for (String id : new String[] {"entity_model_features", "entity_texture_features", "figura"}) {
                if (ml != null && ml.isLoaded(id)) return id;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isStatueModel(Object model) {
        Class<?> c = model.getClass();
        if (c == modelClass) return true;
        // The model is recognised by class name. The first match caches its class for identity
        // checks afterwards.
        if (modelClass == null && MODEL_CLASS.equals(c.getName())) {
            modelClass = c;
            return true;
        }
        return false;
    }

    /** Returns LIVE / DONE (frame replayed) / CAPTURE. */
    public static int begin(Object entity, Object model, PoseStack ps, VertexConsumer vc,
                            int light, int overlays, int renderColor) {
        // Clearing this makes a captureEnd after a LIVE or DONE result do nothing.
        capState = null;
        if (!StatueSwitches.replay() || broken || BLOCKING_MOD != null) return LIVE;
        if (StatueBake.capturing) return LIVE;
        // Only the exact BufferBuilder class is accepted, since the accessor casts below assume
        // it.
        if (vc == null || vc.getClass() != BufferBuilder.class) return LIVE;
        if (!(model instanceof AgeableListModel<?> aModel)) return LIVE;
        if (!isStatueModel(model)) return LIVE;
        if (!(entity instanceof StrawStatueHolder)) return LIVE;
        if (!RenderSystem.isOnRenderThread()) return LIVE;
        // With a shader pack in use the model always renders live.
        if (IrisShadowCompat.isShaderPackInUse()) return LIVE;

        StatueBufferBuilderAccessor acc = (StatueBufferBuilderAccessor) vc;
        // The builder must be mid-build with no half-filled vertex, so the captured or replayed
        // span starts on a vertex boundary. The self-check mask indexing depends on that.
        if (!acc.createTickController$statueBuilding() || acc.createTickController$statueElementsToFill() != 0) {
            return LIVE;
        }
        VertexFormat format = acc.createTickController$statueFormat();
        StatueState st = StatueState.of(entity);
        buildKey(aModel, ps.last(), format, light, overlays, renderColor);
        long now = System.nanoTime();
        if (!st.keyValid || !sameKey(st)) {
            // Key changed: the snapshot is for an old state and must not replay.
            storeKey(st);
            // The next frame with the same key finds no snapshot and captures.
            st.snap = null;
            live++;
            return LIVE;
        }
        if (st.snap == null) {
            // No snapshot yet: capture one unless this statue is still blocked.
            if (now - st.blockedUntilNanos < 0) {
                live++;
                return LIVE;
            }
            return startCapture(st, acc, false);
        }
        // Formats are compared by identity.
        if (st.snapFormat != format) {
            // Vertex format differs from the one the snapshot was taken in.
            st.snap = null;
            live++;
            return LIVE;
        }
        if (now - st.nextCheckNanos >= 0) {
            // The next check lands 1.0 to 1.25 s later, which spreads checks of statues captured
            // in the same frame.
            st.nextCheckNanos = now + CHECK_NANOS + ThreadLocalRandom.current().nextLong(CHECK_NANOS / 4);
            return startCapture(st, acc, true);
        }
        if (!append(acc, st)) {
            // Snapshot length does not fit the builder's vertex size: render live.
            live++;
            return LIVE;
        }
        replayed++;
        replayedVertices += st.snapVertices;
        return DONE;
    }

    private static int startCapture(StatueState st, StatueBufferBuilderAccessor acc, boolean check) {
        ByteBufferBuilder bytes = acc.createTickController$statueBuffer();
        capState = st;
        capBuilder = acc;
        capBytes = bytes;
        // The start offset and vertex count let captureEnd measure exactly what the live render
        // appended.
        capStartOffset = ((StatueByteBufferBuilderAccessor) bytes).createTickController$statueWriteOffset();
        capStartVertices = acc.createTickController$statueVertices();
        capCheck = check;
        live++;
        return CAPTURE;
    }

    /** Ends a capture started by begin; {@code completed} is false when the live render did not finish. */
    public static void captureEnd(boolean completed) {
        StatueState st = capState;
        StatueBufferBuilderAccessor acc = capBuilder;
        ByteBufferBuilder bytes = capBytes;
        capState = null;
        capBuilder = null;
        capBytes = null;
        if (st == null || acc == null || !completed) return;
        long now = System.nanoTime();
        StatueByteBufferBuilderAccessor bacc = (StatueByteBufferBuilderAccessor) bytes;
        int vertices = acc.createTickController$statueVertices() - capStartVertices;
        int len = bacc.createTickController$statueWriteOffset() - capStartOffset;
        // The builder must still be building into the same byte buffer, or the start offset
        // recorded in startCapture refers to a different buffer.
        boolean markerLive = acc.createTickController$statueBuilding() && acc.createTickController$statueBuffer() == bytes;
        // The snapshot is whatever the live emission produced, so a builder that changed
        // buffer, left a vertex unfinished, or wrote a span that is not whole vertices
        // makes capturing unsafe; the statue is blocked instead of storing those bytes.
        if (!markerLive
                || acc.createTickController$statueElementsToFill() != 0
                || vertices < 0 || len < 0
                || vertices * (long) acc.createTickController$statueVertexSize() != (long) len
                || (len & 3) != 0) {
            refused++;
            st.snap = null;
            st.blockedUntilNanos = now + REFUSED_BLOCK_NANOS;
            return;
        }
        // For example, 768 bytes gives 192 ints.
        int ints = len >> 2;
        long src = bacc.createTickController$statuePointer() + capStartOffset;
        if (!capCheck) {
            int[] cur = new int[ints];
            if (ints > 0) MemoryUtil.memIntBuffer(src, ints).get(cur);
            st.snap = cur;
            st.snapVertices = vertices;
            st.snapBytes = len;
            st.snapFormat = acc.createTickController$statueFormat();
            st.nextCheckNanos = now + CHECK_NANOS + ThreadLocalRandom.current().nextLong(CHECK_NANOS / 4);
            captures++;
            return;
        }
        // Self-check: compare the element bytes of the live emission to the snapshot.
        checks++;
        // Scratch grows to at least double and is reused across checks.
        if (checkScratch.length < ints) checkScratch = new int[Math.max(ints, checkScratch.length * 2)];
        if (ints > 0) MemoryUtil.memIntBuffer(src, ints).get(checkScratch, 0, ints);
        int[] snap = st.snap;
        int[] mask = elementMask(acc.createTickController$statueFormat());
        // A missing snapshot, a different vertex count or byte length, or a format with no mask
        // all count as a difference.
        boolean ok = snap != null && st.snapVertices == vertices && st.snapBytes == len && mask != null;
        int diffAt = -1;
        if (ok) {
            int words = mask.length;
            for (int i = 0; i < ints; i++) {
                // The mask covers one vertex, so word i of the span uses mask word i mod words.
                // For example, a 32-byte vertex has 8 words, so int 13 is checked against mask
                // word 5.
                if (((snap[i] ^ checkScratch[i]) & mask[i % words]) != 0) {
                    ok = false;
                    diffAt = i;
                    break;
                }
            }
        }
        // On a match the snapshot stays, and the next check time already set in begin applies.
        if (ok) return;
        // Block this statue for a while; too many mismatches disable replay for the session.
        checkMismatches++;
        mismatchTotal++;
        st.snap = null;
        st.blockedUntilNanos = now + MISMATCH_BLOCK_NANOS;
        String where = diffAt >= 0
                ? " (first difference at byte " + (diffAt * 4) + " of " + len + ")"
                : " (" + st.snapVertices + " vertices replayed, " + vertices + " live)";
        StatueFastPaths.warn("body replay: live bytes differ from the snapshot" + where
                + "; this statue keeps the original for 60 s");
        // mismatchTotal counts across all statues and is only cleared by reset, so the third
        // difference anywhere sets broken.
        if (mismatchTotal >= MAX_MISMATCHES) {
            broken = true;
            StatueFastPaths.warn("body replay: " + mismatchTotal + " differences, statueBodyReplay off for this session");
        }
    }

    // Per vertex-format masks of the bytes covered by format elements (native byte order
    // within each word); padding bytes are left out of the self-check comparison. Formats
    // whose vertex size is not a whole number of words get no mask.
    private static final boolean LITTLE_ENDIAN = java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.LITTLE_ENDIAN;
    private static final IdentityHashMap<VertexFormat, int[]> MASKS = new IdentityHashMap<>();

    private static int[] elementMask(VertexFormat format) {
        int[] mask = MASKS.get(format);
        // containsKey tells a cached null (unaligned format) apart from a format not seen yet.
        if (mask == null && !MASKS.containsKey(format)) {
            int size = format.getVertexSize();
            if ((size & 3) != 0) {
                MASKS.put(format, null);
                return null;
            }
            byte[] covered = new byte[size];
            for (VertexFormatElement element : format.getElements()) {
                int off = format.getOffset(element);
                // Element bytes that would fall past the vertex size are not marked.
                for (int i = 0; i < element.byteSize() && off + i < size; i++) {
                    if (off < 0) continue;
                    covered[off + i] = 1;
                }
            }
            mask = new int[size >> 2];
            for (int i = 0; i < size; i++) {
                if (covered[i] != 0) {
                    // The byte's position within its native-order word picks the shift. On
                    // little-endian, byte 5 sets bits 8..15 of word 1 (0xFF00). On big-endian,
                    // byte 5 sets bits 16..23.
                    mask[i >> 2] |= 0xFF << (LITTLE_ENDIAN ? (i & 3) : 3 - (i & 3)) * 8;
                }
            }
            MASKS.put(format, mask);
            return mask;
        }
        return mask;
    }

    /** Re-sends the snapshot's exact bytes into the builder. */
    private static boolean append(StatueBufferBuilderAccessor acc, StatueState st) {
        int n = st.snapVertices;
        // An empty snapshot counts as replayed without reserving anything.
        if (n == 0) return true; // nothing to send
        int vertexSize = acc.createTickController$statueVertexSize();
        int len = st.snapBytes;
        // This checks against the current builder's vertex size, not the one in use at capture
        // time.
        if ((long) n * vertexSize != len) return false;
        ByteBufferBuilder bytes = acc.createTickController$statueBuffer();
        long dst = bytes.reserve(len);
        MemoryUtil.memIntBuffer(dst, len >> 2).put(st.snap, 0, len >> 2);
        acc.createTickController$setStatueVertices(acc.createTickController$statueVertices() + n);
        // This leaves the vertex pointer at the start of the last replayed vertex. For example, 24
        // vertices of 32 bytes puts it at dst + 736.
        acc.createTickController$setStatueVertexPointer(dst + len - vertexSize);
        // Already 0 (begin required it), kept explicit.
        acc.createTickController$setStatueElementsToFill(0);
        return true;
    }

    /** Appends an identity reference to the key. */
    private static void ref(Object o) {
        if (refLen == refList.length) refList = Arrays.copyOf(refList, refLen * 2);
        refList[refLen++] = o;
    }

    private static void ensure(int more) {
        if (keyLen + more > keys.length) keys = Arrays.copyOf(keys, Math.max(keys.length * 2, keyLen + more));
    }

    private static void buildKey(AgeableListModel<?> m, PoseStack.Pose pose, VertexFormat format,
                                 int light, int overlay, int color) {
        keyLen = 0;
        refLen = 0;
        ref(m);
        ref(format);
        // This covers the 31 fixed ints. partList and part reserve their own room.
        ensure(40);
        int[] k = keys;
        Matrix4f pm = pose.pose();
        k[0] = Float.floatToRawIntBits(pm.m00()); k[1] = Float.floatToRawIntBits(pm.m01());
        k[2] = Float.floatToRawIntBits(pm.m02()); k[3] = Float.floatToRawIntBits(pm.m03());
        k[4] = Float.floatToRawIntBits(pm.m10()); k[5] = Float.floatToRawIntBits(pm.m11());
        k[6] = Float.floatToRawIntBits(pm.m12()); k[7] = Float.floatToRawIntBits(pm.m13());
        k[8] = Float.floatToRawIntBits(pm.m20()); k[9] = Float.floatToRawIntBits(pm.m21());
        k[10] = Float.floatToRawIntBits(pm.m22()); k[11] = Float.floatToRawIntBits(pm.m23());
        k[12] = Float.floatToRawIntBits(pm.m30()); k[13] = Float.floatToRawIntBits(pm.m31());
        k[14] = Float.floatToRawIntBits(pm.m32()); k[15] = Float.floatToRawIntBits(pm.m33());
        // The matrix property bits are keyed along with the values.
        k[16] = pm.properties();
        Matrix3f nm = pose.normal();
        k[17] = Float.floatToRawIntBits(nm.m00()); k[18] = Float.floatToRawIntBits(nm.m01());
        k[19] = Float.floatToRawIntBits(nm.m02()); k[20] = Float.floatToRawIntBits(nm.m10());
        k[21] = Float.floatToRawIntBits(nm.m11()); k[22] = Float.floatToRawIntBits(nm.m12());
        k[23] = Float.floatToRawIntBits(nm.m20()); k[24] = Float.floatToRawIntBits(nm.m21());
        k[25] = Float.floatToRawIntBits(nm.m22());
        // The trusted-normals flag is part of the key because it is part of the pose state.
        k[26] = ((StatuePoseAccessor) (Object) pose).createTickController$statueTrustedNormals() ? 1 : 0;
        k[27] = light;
        k[28] = overlay;
        k[29] = color;
        k[30] = m.young ? 1 : 0;
        keyLen = 31;
        StatueAgeableListModelInvoker acc = (StatueAgeableListModelInvoker) m;
        partList(acc.createTickController$statueHeadParts());
        partList(acc.createTickController$statueBodyParts());
    }

    /** Count-prefixed so part membership cannot shift between key slots. */
    private static void partList(Iterable<ModelPart> parts) {
        ensure(1);
        // The count slot is reserved before the parts and filled in after iterating.
        int countAt = keyLen++;
        int count = 0;
        for (ModelPart part : parts) {
            part(part);
            count++;
        }
        keys[countAt] = count;
    }

    private static void part(ModelPart part) {
        ref(part);
        ensure(11);
        int[] k = keys;
        int i = keyLen;
        k[i] = Float.floatToRawIntBits(part.x);
        k[i + 1] = Float.floatToRawIntBits(part.y);
        k[i + 2] = Float.floatToRawIntBits(part.z);
        k[i + 3] = Float.floatToRawIntBits(part.xRot);
        k[i + 4] = Float.floatToRawIntBits(part.yRot);
        k[i + 5] = Float.floatToRawIntBits(part.zRot);
        k[i + 6] = Float.floatToRawIntBits(part.xScale);
        k[i + 7] = Float.floatToRawIntBits(part.yScale);
        k[i + 8] = Float.floatToRawIntBits(part.zScale);
        // Visibility flags share one int. For example, visible plus skipDraw gives 3.
        k[i + 9] = (part.visible ? 1 : 0) | (part.skipDraw ? 2 : 0);
        Map<String, ModelPart> children = ((StatueModelPartAccessor) part).createTickController$statueChildren();
        // The child count is in the key, so adding or removing a child changes the key even before
        // child values are compared.
        k[i + 10] = children.size();
        keyLen = i + 11;
        if (children.isEmpty()) return;
        for (ModelPart child : children.values()) part(child);
    }

    private static boolean sameKey(StatueState st) {
        // Length and ref count are compared first, so the ranged equals below is only reached with
        // equal counts.
        if (st.keyInts != keyLen || st.refCount != refLen) return false;
        Object[] refs = st.refs;
        for (int i = 0; i < refLen; i++) {
            if (refs[i] != refList[i]) return false;
        }
        return Arrays.equals(st.key, 0, keyLen, keys, 0, keyLen);
    }

    private static void storeKey(StatueState st) {
        // Key arrays only grow and are reused.
        if (st.key.length < keyLen) st.key = new int[keyLen];
        System.arraycopy(keys, 0, st.key, 0, keyLen);
        st.keyInts = keyLen;
        if (st.refs.length < refLen) st.refs = new Object[refLen];
        System.arraycopy(refList, 0, st.refs, 0, refLen);
        // References beyond the new count are nulled so the state holds no old parts.
        for (int i = refLen; i < st.refCount; i++) st.refs[i] = null; // drop stale strong refs
        st.refCount = refLen;
        st.keyValid = true;
    }

    // ----- reporting ---------------------------------------------------------------

    static List<String> statusLines() {
        List<String> lines = new ArrayList<>();
        String state = StatueSwitches.replayState();
        if (BLOCKING_MOD != null) state = "off (" + BLOCKING_MOD + " installed)";
        else if (broken) state += " - OFF after " + mismatchTotal + " self-check differences";
        lines.add("body replay: " + state + " | replayed " + replayed + " (" + replayedVertices + " vertices), live "
                + live + ", snapshots " + captures + ", self-checks " + checks + ", differences " + checkMismatches
                + ", refused captures " + refused);
        return lines;
    }

    /**
     * Per-statue snapshots and blocks are left as they are.
     */
    static void reset() {
        broken = false;
        replayed = replayedVertices = live = captures = checks = 0;
        checkMismatches = mismatchTotal = refused = 0;
    }
}
