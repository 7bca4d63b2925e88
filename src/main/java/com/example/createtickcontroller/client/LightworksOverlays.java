/*
 * Caches overlay geometry across frames and, when enabled, frustum-culls it, driven by a series of
 * static hooks that share one set of static fields. Each frame, frameStart picks cache mode, cull
 * mode or plain pass-through. Next, pose and prepare record the real view and prepare tints, and
 * afterRelight builds the tint-pass key. Then drawNow runs once per pass. In cache mode, geometry
 * is built relative to a 16-block anchor and uploaded to vertex buffers, which are redrawn until a
 * key value changes. The spot and direct passes are first run against a marker consumer so that
 * their drawSpot calls can be recorded, grouped per tint and cached as segments.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.goldskinmc.lightworks.compat.Shaders;
import com.goldskinmc.lightworks.light.LateBeams;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches Lightworks overlay passes (tint, spot and direct) in vertex buffers anchored to the
 * camera's 16-block grid cell, and optionally frustum-culls the immediate draws. Any failure
 * disables the cache for the session and falls back to an anchored immediate draw.
 */
public final class LightworksOverlays {
    private static final Logger LOG = LoggerFactory.getLogger("createtickcontroller");

    /**
     * Read once by hooksOk. An empty value enables the cache, any other value is logged as the
     * list of missing hooks, and an absent property is logged as all hooks missing.
     */
    private static final String HOOKS_PROPERTY = "createtickcontroller.lightworks.tint";
    // Bits recording which hooks have fired; cache mode needs all of them.
    private static final int SEEN_DAYLIGHT = 1;
    private static final int SEEN_POSE = 2;
    private static final int SEEN_PREPARE = 4;
    private static final int SEEN_RELIGHT = 8;
    private static final int SEEN_TINT = 16;
    private static final int SEEN_SPOT = 32;
    private static final int SEEN_DIRECT = 64;
    /**
     * seen is never cleared, so a hook seen once counts for the whole session. The first frame
     * always runs uncached because the three pass bits are only set by drawNow.
     */
    private static final int SEEN_ALL = SEEN_DAYLIGHT | SEEN_POSE | SEEN_PREPARE | SEEN_RELIGHT | SEEN_TINT
            | SEEN_SPOT | SEEN_DIRECT;

    /**
     * Indices into TintState.segs and the pass argument of drawNow. The tint pass has no per-tint
     * segment because it is cached as a single buffer.
     */
    public static final int PASS_TINT = 0;
    public static final int PASS_SPOT = 1;
    public static final int PASS_DIRECT = 2;

    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * Bitwise OR of the SEEN_* flags.
     */
    private static int seen;
    /**
     * Null until hooksOk first runs, then holds its cached answer.
     */
    private static Boolean hooksOk;
    /**
     * Set by fail. Nothing in this class clears it, so once it is set frameStart never enters
     * cache mode again.
     */
    private static boolean disabled;
    /**
     * Sticky: once set, every later spot and direct pass in cache mode goes straight to the
     * anchored immediate draw.
     */
    private static boolean spotWrapMissing;

    // Per-frame context, set by frameStart/pose/afterRelight, read by the draw hooks.
    private static int frame;
    private static boolean mode;     // cache mode: passes are drawn from anchored buffers
    private static boolean cull;     // frustum-cull faces and segments
    private static float daylight;
    /**
     * Only read by visible and drawBuffers, which run only when frameStart saw a non-null camera.
     */
    private static Vec3 camera;
    private static int ax, ay, az;   // cache-mode anchor = camera position floored to the 16-block grid
    private static Vec3 anchor;      // the anchor as a Vec3, handed to the original prepare()
    /**
     * Copy taken in pose. It must be set before any culling test or cached draw in the frame.
     */
    private static Matrix4f realPose;
    /**
     * Built lazily by the first visible call of a frame and reset by frameStart, because the view
     * matrices change between frames.
     */
    private static FrustumIntersection frustum;
    /**
     * True when this frame's tint key equals the stored key, so drawTint can reuse tintVbo and
     * addToMix is skipped.
     */
    private static boolean tintHit;
    /**
     * The key built by prepareKeys. It is copied into tintRefs/tintVals only after drawTint has
     * rebuilt the buffer.
     */
    private static Object[] pendingTintRefs;
    private static long[] pendingTintVals;

    /**
     * Identity-keyed, so tint objects are matched by reference rather than by equals. Entries are
     * removed by sweep and releaseAll.
     */
    private static final Map<Object, TintState> states = new IdentityHashMap<>();

    // Tint pass cache, keyed by the active tint set and its values plus the anchor.
    private static VertexBuffer tintVbo;
    /**
     * Whether tintRefs/tintVals describe what tintVbo currently holds. It stays false after a
     * rebuild that had no key.
     */
    private static boolean tintStored;
    /**
     * False when the last build produced no mesh, in which case nothing is drawn even on a key
     * hit.
     */
    private static boolean tintHasMesh;
    private static Object[] tintRefs;
    private static long[] tintVals;

    /**
     * Dynamic buffer reused by every fallback draw, because its contents change each time.
     */
    private static VertexBuffer scratchVbo;

    // Spot-pass collector: records each drawSpot call made against MARKER.
    private static boolean collecting;
    /**
     * Parallel with callAlphas and callFlags: entry i of each describes the i-th recorded drawSpot
     * call.
     */
    private static final List<Object> callTints = new ArrayList<>();
    private static float[] callAlphas = new float[64];
    private static boolean[] callFlags = new boolean[64];
    private static final Marker MARKER = new Marker();

    // Reused scratch for computing face masks.
    private static long[] maskScratch = new long[16];

    private LightworksOverlays() {
    }

    /**
     * One cached build of a tint's calls for the spot or direct pass. hit compares the key fields
     * and store writes them. minX..maxZ are the block bounds of the tint's faces, used for
     * culling.
     */
    private static final class Seg {
        VertexBuffer vbo;
        boolean valid;
        boolean empty;
        long version;
        int maskStamp;
        int faces;
        int bx, by, bz;
        int red, green, blue;
        float[] alphas = new float[2];
        boolean[] flags = new boolean[2];
        int calls;
        boolean local;
        int minX, minY, minZ, maxX, maxY, maxZ;

        /**
         * Frees the GPU buffer and marks the segment invalid, so the next hit check misses and the
         * segment is rebuilt.
         */
        void close() {
            if (vbo != null) {
                vbo.close();
            }
            vbo = null;
            valid = false;
        }
    }

    private static final class TintState {
        /**
         * Bit i of word i/64 is set when face i faces the frame camera.
         */
        long[] mask = new long[1];
        /**
         * Starts at -1 so the first comparison in updateMask fails and the first mask always bumps
         * maskStamp.
         */
        int maskFaces = -1;
        /**
         * Incremented whenever the mask bits or the face count change. It is part of both the tint
         * key and the segment key, so a change forces both to rebuild.
         */
        int maskStamp;
        int seenFrame;
        // Inputs of the last mask computation; the mask is recomputed when the face count, the
        // version or the frame camera changes.
        boolean maskKnown;
        long maskVersion;
        double maskCamX, maskCamY, maskCamZ;
        /**
         * Indexed by PASS_*. Slot 0 stays null because the tint pass is cached outside TintState.
         */
        final Seg[] segs = new Seg[] { null, new Seg(), new Seg() };
    }

    // ---- frame-global state (mixin entry points) ---------------------------------------

    /** Start of a frame: resets per-frame state and decides between cache and cull mode. */
    public static float frameStart(float dayFactor, Vec3 cameraPos, Iterable<?> activeTints) {
        seen |= SEEN_DAYLIGHT;
        // frame only ever increases, so a tint counts as seen this frame only if its seenFrame
        // equals frame.
        frame++;
        daylight = dayFactor;
        camera = cameraPos;
        mode = false;
        cull = false;
        realPose = null;
        frustum = null;
        tintHit = false;
        pendingTintRefs = null;
        pendingTintVals = null;
        // The cache needs the config switch on, no earlier failure in this session and the system
        // property reporting no missing hooks.
        boolean use = TickControllerClientConfig.lightworksOverlayCache && !disabled && hooksOk();
        // When the cache is off, every buffer is freed so that no GPU memory is held for it.
        if (!use && (tintVbo != null || !states.isEmpty() || scratchVbo != null)) {
            releaseAll();
        }
        boolean cullOk = TickControllerClientConfig.lightworksOverlayCulling;
        // Neither feature runs without a camera or while shaders draw the beams.
        if ((use || cullOk) && cameraPos != null && !shaderPath()) {
            cull = cullOk;
            if (use && (seen & SEEN_ALL) == SEEN_ALL) {
                // For example, a camera x of -5.3 floors -0.33 to -1, giving ax = -16, and 37.9
                // gives 32. The anchor only changes when the camera crosses a 16-block grid line.
                ax = (int) Math.floor(cameraPos.x / 16.0) * 16;
                ay = (int) Math.floor(cameraPos.y / 16.0) * 16;
                az = (int) Math.floor(cameraPos.z / 16.0) * 16;
                anchor = new Vec3(ax, ay, az);
                mode = true;
            }
            // Cull-only frames never draw from the cache, so any buffers left over are freed.
            if (!mode && (tintVbo != null || !states.isEmpty() || scratchVbo != null)) {
                releaseAll();
            }
        }
        // Returns the value unchanged; the hook only records it.
        return dayFactor;
    }

    /**
     * Returns its argument unchanged when neither mode is on. The stored copy must exist before
     * visible or drawBuffers run, because both multiply by realPose.
     */
    public static Matrix4f pose(Matrix4f poseStack) {
        seen |= SEEN_POSE;
        if (!mode && !cull) {
            return poseStack;
        }
        // Keep a copy of the real pose for culling and cached draws; cached draws are built
        // with an identity pose.
        realPose = new Matrix4f(poseStack);
        return mode ? new Matrix4f() : poseStack;
    }

    public static boolean prepare(Object tint, Vec3 cameraPos, float partialTick,
            Operation<Boolean> original) {
        seen |= SEEN_PREPARE;
        if (!mode) {
            // Outside cache mode the tint is prepared against the real camera as usual. The result
            // tells whether the tint is shown.
            return original.call(tint, cameraPos, partialTick);
        }
        // Fixed tints are prepared relative to the anchor, then the real camera is recorded as
        // the frame camera.
        LightworksTintDuck d = (LightworksTintDuck) tint;
        if (!d.ctc$lwOnVehicle()) {
            // Preparing against the anchor makes the tint's geometry anchor-relative, which lets
            // one buffer serve every camera position inside the 16-block cell.
            boolean shown = original.call(tint, anchor, partialTick);
            d.ctc$lwSetFrameCamera(cameraPos);
            return shown;
        }
        boolean shown = original.call(tint, cameraPos, partialTick);
        // A hidden vehicle tint returns false without the anchored second prepare.
        if (!shown) {
            return false;
        }
        // Vehicle tints: keep the frame camera from the camera-relative prepare, then prepare
        // again against the anchor; a failure on the second run disables the cache.
        Vec3 local = d.ctc$lwFrameCamera();
        boolean again = original.call(tint, anchor, partialTick);
        d.ctc$lwSetFrameCamera(local);
        if (!again) {
            fail("vehicle layer prepare", new IllegalStateException(
                    "vehicle render matrix changed within a frame"));
            return false;
        }
        return true;
    }

    /** Runs the original relight, then builds this frame's tint keys in cache mode. */
    public static void afterRelight(float partialTick, Operation<Void> original, Iterable<?> activeTints) {
        // The original relight always runs first, and the key is built from the tint values it
        // leaves behind.
        original.call(partialTick);
        seen |= SEEN_RELIGHT;
        if (!mode) {
            return;
        }
        try {
            prepareKeys(activeTints);
        } catch (Throwable t) {
            fail("frame keys", t);
            // With no key, drawTint rebuilds this frame and leaves tintStored false, so the next
            // frame cannot falsely hit.
            tintHit = false;
            pendingTintRefs = null;
        }
    }

    // ---- local buffer-state mixins --------------------------------------------------------

    /** addToMix(...): skipped when the cached tint pass is reused. */
    public static int addToMix(Object tint, float factor, int count,
            Operation<Integer> original) {
        if (mode && tintHit) {
            // Returns the incoming count as it is, leaving mixing to the reused buffer.
            return count;
        }
        return original.call(tint, factor, count);
    }

    /** faceVisible(...): in cull mode, camera-facing faces of fixed tints are also tested
     *  against the view frustum. */
    public static boolean faceVisible(Object tint, int face, boolean frontFace) {
        // Only runs in cull mode without the cache and after pose. Back faces stay hidden and
        // never reach the frustum test.
        if (!frontFace || !cull || mode || realPose == null) {
            return frontFace;
        }
        LightworksTintDuck d = (LightworksTintDuck) tint;
        if (d.ctc$lwOnVehicle()) {
            return true; // vehicle tints are never frustum-tested
        }
        // Face positions are packed BlockPos longs. visible tests the single block, padded by one
        // block on each side.
        long pos = d.ctc$lwFacePositions()[face];
        int fx = BlockPos.getX(pos);
        int fy = BlockPos.getY(pos);
        int fz = BlockPos.getZ(pos);
        return visible(fx, fy, fz, fx, fy, fz);
    }

    // ---- the spot pass: replay-by-default -------------------------------------------------

    /** drawSpot(...): while collecting against MARKER, only records the call; otherwise calls
     *  through. */
    public static void drawSpotCall(Object tint, VertexConsumer consumer, Matrix4f pose,
            float alpha, boolean flag, Operation<Void> original) {
        if (collecting && consumer == MARKER) {
            int n = callTints.size();
            // The arrays grow by doubling in step with callTints; for example, when the 65th call
            // arrives, 64 slots grow to 128.
            if (n == callAlphas.length) {
                callAlphas = Arrays.copyOf(callAlphas, n * 2);
                callFlags = Arrays.copyOf(callFlags, n * 2);
            }
            callTints.add(tint);
            callAlphas[n] = alpha;
            callFlags[n] = flag;
            return;
        }
        original.call(tint, consumer, pose, alpha, flag);
    }

    /** Draws a pass from the cache in cache mode; otherwise calls through. */
    public static void drawNow(RenderType layer, Consumer<VertexConsumer> draw, int pass,
            Operation<Void> original) {
        // The pass bit is recorded even on calls that pass straight through, which is how SEEN_ALL
        // eventually becomes complete.
        seen |= pass == PASS_TINT ? SEEN_TINT : pass == PASS_SPOT ? SEEN_SPOT : pass == PASS_DIRECT ? SEEN_DIRECT : 0;
        // A negative pass is an unknown pass and is never cached.
        if (!mode || pass < 0) {
            original.call(layer, draw);
            return;
        }
        try {
            if (pass == PASS_TINT) {
                drawTint(layer, draw);
            } else {
                drawSegments(layer, draw, pass);
            }
        } catch (Throwable t) {
            // Reset first, so that drawSpot calls made by the fallback draw pass through instead
            // of being recorded.
            collecting = false;
            fail("pass " + pass, t);
            try {
                // Discard any partially built Tesselator state before reusing it.
                Tesselator.getInstance().clear();
            } catch (Throwable ignored) {
            }
            // The failed pass is still drawn this frame, anchor-relative. Later frames run
            // uncached because fail set disabled.
            anchoredImmediate(layer, draw);
            return;
        } finally {
            if (pass == PASS_DIRECT) {
                // Runs after the direct pass, even on failure. It removes tints whose seenFrame
                // was not stamped this frame by prepareKeys or drawSegments.
                sweep(); // drop state of tints not seen this frame
            }
        }
    }

    /**
     * Frees every cached buffer. Flags such as disabled and spotWrapMissing are kept.
     */
    public static void leaveWorld() {
        releaseAll();
    }

    // ---- internals -----------------------------------------------------------------------

    private static boolean hooksOk() {
        Boolean ok = hooksOk;
        if (ok == null) {
            String v = System.getProperty(HOOKS_PROPERTY);
            // Only a present but empty property enables the cache. The result is cached, so the
            // property is read at most once per session.
            ok = v != null && v.isEmpty();
            if (!ok) {
                LOG.info("[CTC] Lightworks overlay cache unavailable (missing hooks: {})",
                        v == null ? "all" : v);
            }
            hooksOk = ok;
        }
        return ok;
    }

    /** True while Lightworks draws through its shader path; errors count as true. */
    private static boolean shaderPath() {
        try {
            // Any error while asking counts as the shader path, which turns off both caching and
            // culling for the frame.
            return LateBeams.drawing() || Shaders.inUse();
        } catch (Throwable t) {
            return true;
        }
    }

    private static void fail(String what, Throwable t) {
        // Logs only the first failure; later failures just keep the cache disabled.
        if (!disabled) {
            LOG.warn("[CTC] Lightworks overlay cache disabled for the session ({} failed)", what, t);
        }
        disabled = true;
    }

    private static boolean visible(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        FrustumIntersection f = frustum;
        if (f == null) {
            // The frustum is built from projection × model-view × real pose, so it tests boxes
            // expressed in camera-relative coordinates.
            f = new FrustumIntersection(new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(realPose), false);
            frustum = f;
        }
        // Padded by a block around the block bounds, relative to the frame camera.
        Vec3 c = camera;
        // For example, a block at x = 10 with the camera at x = 0 gives a box from 9 to 12: the
        // block's own [10, 11] plus one block on each side.
        return f.testAab((float) (minX - 1 - c.x), (float) (minY - 1 - c.y), (float) (minZ - 1 - c.z),
                (float) (maxX + 2 - c.x), (float) (maxY + 2 - c.y), (float) (maxZ + 2 - c.z));
    }

    /** Whether face {@code i} points towards {@code camera} along its axis. */
    private static boolean facesCamera(LightworksTintDuck d, Vec3 camera,
                                       float[] corners, byte[] sides, int i) {
        // The sides byte, taken modulo 6, picks one of the six directions.
        Direction dir = DIRECTIONS[sides[i] % DIRECTIONS.length];
        Direction.Axis axis = dir.getAxis();
        double origin;
        switch (axis) {
            case X -> origin = d.ctc$lwOriginX();
            case Y -> origin = d.ctc$lwOriginY();
            case Z -> origin = d.ctc$lwOriginZ();
            default -> throw new MatchException(null, null);
        }
        // Each face has four corners of x, y and z, so 12 floats; its first corner lies in its plane.
        double v = camera.get(axis) - origin - corners[i * 12 + axis.ordinal()];
        return dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? v > 0 : v < 0;
    }

    private static void prepareKeys(Iterable<?> activeTints) {
        List<Object> refs = new ArrayList<>();
        LongArrayList vals = new LongArrayList();
        for (Object t : activeTints) {
            LightworksTintDuck d = (LightworksTintDuck) t;
            // Every active tint gets state, a frame stamp and a mask update, even if it is left
            // out of the key below.
            TintState st = states.get(t);
            if (st == null) {
                st = new TintState();
                states.put(t, st);
            }
            st.seenFrame = frame;
            updateMask(d, st);
            // For example, strength 1 at full daylight with sky exposure 1 gives 0.5 × 1 × (1 −
            // 0.5) = 0.25. A strength of 0.02 at night gives 0.01, which fails the > 0.01 test.
            float factor = 0.5f * d.ctc$lwStrength() * (1.0f - 0.5f * daylight * d.ctc$lwSkyExposure());
            if (factor > 0.01f && !d.ctc$lwBrightens() && d.ctc$lwFrameShown()) {
                refs.add(t);
                // Each keyed tint adds version, maskStamp, the factor bits and the RGB bits, then
                // a 0 for fixed tints or a 1 followed by 16 frame-pose floats for vehicle tints.
                vals.add(d.ctc$lwVersion());
                vals.add(st.maskStamp);
                vals.add(Float.floatToRawIntBits(factor));
                vals.add(Float.floatToRawIntBits(d.ctc$lwRed()));
                vals.add(Float.floatToRawIntBits(d.ctc$lwGreen()));
                vals.add(Float.floatToRawIntBits(d.ctc$lwBlue()));
                // Vehicle tints also key on their frame pose.
                if (d.ctc$lwOnVehicle()) {
                    vals.add(1L);
                    Matrix4f fp = d.ctc$lwFramePose();
                    for (int col = 0; col < 4; col++) {
                        for (int row = 0; row < 4; row++) {
                            vals.add(Float.floatToRawIntBits(fp.get(col, row)));
                        }
                    }
                } else {
                    vals.add(0L);
                }
            }
        }
        Object[] refArr = refs.toArray();
        // The anchor is part of the key.
        vals.add(ax); vals.add(ay); vals.add(az);
        long[] valArr = vals.toLongArray();
        pendingTintRefs = refArr;
        pendingTintVals = valArr;
        // A hit needs a stored key, the same tints in the same order (compared element-wise by
        // Arrays.equals) and an identical value list, anchor included.
        tintHit = tintStored && Arrays.equals(refArr, tintRefs) && Arrays.equals(valArr, tintVals);
    }

    /** Recomputes the camera-facing mask of the tint's faces; bumps maskStamp when it changes. */
    private static void updateMask(LightworksTintDuck d, TintState st) {
        int faces = d.ctc$lwFaces();
        Vec3 camera = d.ctc$lwFrameCamera();
        long version = d.ctc$lwVersion();
        // The mask is reused only when the camera is non-null and the face count, the version and
        // the exact camera coordinates all match the last run.
        boolean sameMask = st.maskKnown && camera != null
                && st.maskFaces == faces && st.maskVersion == version && st.maskCamX == camera.x
                && st.maskCamY == camera.y && st.maskCamZ == camera.z;
        if (sameMask) {
            return;
        }
        if (camera != null) {
            st.maskKnown = true;
            st.maskVersion = version;
            st.maskCamX = camera.x;
            st.maskCamY = camera.y;
            st.maskCamZ = camera.z;
        } else {
            // With no frame camera the inputs are not remembered, so the next call recomputes the
            // mask.
            st.maskKnown = false;
        }
        // Number of 64-bit words needed, rounded up; for example, 130 faces need (130 + 63) >>> 6
        // = 3 words.
        int words = (faces + 63) >>> 6;
        // At least one word is kept, and the scratch array at least doubles when it grows.
        if (maskScratch.length < Math.max(words, 1)) {
            maskScratch = new long[Math.max(words, maskScratch.length * 2)];
        }
        long[] m = maskScratch;
        Arrays.fill(m, 0, Math.max(words, 1), 0L);
        if (faces > 0) {
            float[] corners = d.ctc$lwCorners();
            byte[] sides = d.ctc$lwFaceSides();
            Vec3 cam = d.ctc$lwFrameCamera();
            for (int i = 0; i < faces; i++) {
                if (facesCamera(d, cam, corners, sides, i)) m[i >>> 6] |= 1L << (i & 63);
            }
        }
        // A change in face count always counts as a new mask, even when the words that overlap
        // happen to be equal.
        boolean same = st.maskFaces == faces && st.mask.length >= words;
        if (same) {
            for (int w = 0; w < words; w++) {
                if (st.mask[w] != m[w]) {
                    same = false;
                    break;
                }
            }
        }
        if (!same) {
            if (st.mask.length < words) {
                st.mask = new long[words];
            }
            System.arraycopy(m, 0, st.mask, 0, words);
            st.maskFaces = faces;
            // A bumped stamp changes both the tint key and the segment keys, so the cached buffers
            // that depend on this mask are rebuilt.
            st.maskStamp++;
        }
    }

    /** The tint pass: rebuilt on a key miss, otherwise redrawn from the stored buffer. */
    private static void drawTint(RenderType layer, Consumer<VertexConsumer> draw) {
        // Rebuilds on a key miss, and also after a frame whose key could not be stored.
        if (!tintHit || !tintStored) {
            BufferBuilder b = Tesselator.getInstance().begin(layer.mode(), layer.format());
            draw.accept(b);
            MeshData mesh = b.build();
            // Cleared before the upload, so a throw while uploading leaves no stored key pointing
            // at stale contents.
            tintStored = false;
            if (mesh == null) {
                tintHasMesh = false;
            } else {
                if (tintVbo == null) {
                    tintVbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                }
                tintVbo.bind();
                tintVbo.upload(mesh);
                VertexBuffer.unbind();
                tintHasMesh = true;
            }
            // The key is committed only when prepareKeys produced one this frame.
            if (pendingTintRefs != null) {
                tintRefs = pendingTintRefs;
                tintVals = pendingTintVals;
                tintStored = true;
            }
        }
        if (tintHasMesh && tintVbo != null) {
            drawBuffers(layer, List.of(tintVbo));
        }
    }

    /** The spot and direct passes: collect the drawSpot calls, then draw per-tint segments. */
    private static void drawSegments(RenderType layer, Consumer<VertexConsumer> draw, int pass) {
        callTints.clear();
        MARKER.touched = false;
        collecting = true;
        try {
            // The pass routine runs against the marker; each drawSpot call it makes is recorded by
            // drawSpotCall instead of drawing.
            draw.accept(MARKER);
        } finally {
            collecting = false;
        }
        if (MARKER.touched || spotWrapMissing) {
            if (!spotWrapMissing) {
                // Something wrote to the marker directly, so the calls can't be replayed.
                LOG.warn("[CTC] Lightworks drawSpot hook not applied: overlay passes drawn without cache");
            }
            spotWrapMissing = true;
            anchoredImmediate(layer, draw);
            return;
        }
        List<VertexBuffer> draw1 = new ArrayList<>();
        List<Matrix4f> poses = new ArrayList<>();
        Matrix4f identity = new Matrix4f();
        int n = callTints.size();
        // Consecutive calls for the same tint object form one run; for example, tints A, A, B give
        // the runs [0, 2) for A and [2, 3) for B.
        for (int i = 0; i < n; ) {
            Object tint = callTints.get(i);
            int j = i + 1;
            while (j < n && callTints.get(j) == tint) {
                j++;
            }
            LightworksTintDuck d = (LightworksTintDuck) tint;
            TintState st = states.get(tint);
            // A tint missing from prepareKeys gets its state and mask here, stamped with this
            // frame so that sweep keeps it.
            if (st == null) {
                st = new TintState();
                st.seenFrame = frame;
                states.put(tint, st);
                updateMask(d, st);
            }
            Seg seg = st.segs[pass];
            boolean local = d.ctc$lwOnVehicle();
            if (!hit(seg, d, st, i, j)) {
                BufferBuilder b = Tesselator.getInstance().begin(layer.mode(), layer.format());
                if (local) {
                    // Vehicle tints are built with an identity frame pose, which is applied at draw time.
                    Matrix4f fp = d.ctc$lwFramePose();
                    Matrix4f saved = new Matrix4f(fp);
                    fp.identity();
                    try {
                        for (int k = i; k < j; k++) {
                            // Every call is drawn with an identity pose, so a fixed tint's
                            // vertices stay anchor-relative and a vehicle tint's stay in its own
                            // local space.
                            d.ctc$lwDrawSpot(b, identity, callAlphas[k], callFlags[k]);
                        }
                    } finally {
                        // The frame pose is restored even if drawing throws, because the tint
                        // still uses it after this pass.
                        fp.set(saved);
                    }
                } else {
                    for (int k = i; k < j; k++) {
                        d.ctc$lwDrawSpot(b, identity, callAlphas[k], callFlags[k]);
                    }
                }
                MeshData mesh = b.build();
                // The key is stored before the upload; a throw in the upload reaches drawNow's
                // handler, which disables the cache.
                store(seg, d, st, i, j);
                if (mesh == null) {
                    seg.empty = true;
                } else {
                    if (seg.vbo == null) {
                        seg.vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    }
                    seg.vbo.bind();
                    seg.vbo.upload(mesh);
                    VertexBuffer.unbind();
                    seg.empty = false;
                }
                seg.valid = true;
            }
            if (!seg.empty && seg.vbo != null) {
                // Vehicle segments are drawn with a copy of their current frame pose every frame
                // and are never frustum-culled.
                if (local) {
                    draw1.add(seg.vbo);
                    poses.add(new Matrix4f(d.ctc$lwFramePose()));
                } else if (!cull || visible(seg.minX, seg.minY, seg.minZ, seg.maxX, seg.maxY, seg.maxZ)) {
                    draw1.add(seg.vbo);
                    poses.add(null);
                }
            }
            i = j;
        }
        callTints.clear();
        if (!draw1.isEmpty()) {
            drawBuffers(layer, draw1, poses);
        }
    }

    /** Whether the stored segment matches the tint and its calls; floats compare by bit pattern. */
    private static boolean hit(Seg seg, LightworksTintDuck d, TintState st, int i, int j) {
        boolean local = d.ctc$lwOnVehicle();
        // Any differing key field means a miss. The anchor is compared only for fixed segments;
        // vehicle segments ignore it.
        if (!seg.valid || seg.local != local
                || seg.version != d.ctc$lwVersion() || seg.maskStamp != st.maskStamp
                || seg.faces != d.ctc$lwFaces()
                || (!local && (seg.bx != ax || seg.by != ay || seg.bz != az))
                || seg.red != Float.floatToRawIntBits(d.ctc$lwRed())
                || seg.green != Float.floatToRawIntBits(d.ctc$lwGreen())
                || seg.blue != Float.floatToRawIntBits(d.ctc$lwBlue())
                || seg.calls != j - i) {
            return false;
        }
        // The recorded calls must match one for one, with alphas compared by raw bits so that -0.0
        // and NaN patterns also count.
        for (int k = i; k < j; k++) {
            if (Float.floatToRawIntBits(seg.alphas[k - i]) != Float.floatToRawIntBits(callAlphas[k])
                    || seg.flags[k - i] != callFlags[k]) {
                return false;
            }
        }
        return true;
    }

    private static void store(Seg seg, LightworksTintDuck d, TintState st, int i, int j) {
        seg.local = d.ctc$lwOnVehicle();
        seg.version = d.ctc$lwVersion();
        seg.maskStamp = st.maskStamp;
        seg.faces = d.ctc$lwFaces();
        seg.bx = ax;
        seg.by = ay;
        seg.bz = az;
        seg.red = Float.floatToRawIntBits(d.ctc$lwRed());
        seg.green = Float.floatToRawIntBits(d.ctc$lwGreen());
        seg.blue = Float.floatToRawIntBits(d.ctc$lwBlue());
        int n = j - i;
        // The arrays only grow; hit reads just the first calls entries.
        if (seg.alphas.length < n) {
            seg.alphas = new float[n];
            seg.flags = new boolean[n];
        }
        for (int k = i; k < j; k++) {
            seg.alphas[k - i] = callAlphas[k];
            seg.flags[k - i] = callFlags[k];
        }
        seg.calls = n;
        long[] pos = d.ctc$lwFacePositions();
        int faces = seg.faces;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        // Bounds in block coordinates over every face position of the tint.
        for (int f = 0; f < faces; f++) {
            long p = pos[f];
            int x = BlockPos.getX(p);
            int y = BlockPos.getY(p);
            int z = BlockPos.getZ(p);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        // With no faces the loop leaves the sentinel extremes, so the bounds are set to the single
        // block at the origin instead.
        if (faces == 0) {
            minX = minY = minZ = maxX = maxY = maxZ = 0;
        }
        seg.minX = minX;
        seg.minY = minY;
        seg.minZ = minZ;
        seg.maxX = maxX;
        seg.maxY = maxY;
        seg.maxZ = maxZ;
    }

    private static void drawBuffers(RenderType layer, List<VertexBuffer> buffers) {
        drawBuffers(layer, buffers, null);
    }

    /** Draws anchored buffers with the real pose; a non-null entry in {@code poses} is multiplied
     *  onto the model-view matrix for that buffer. */
    private static void drawBuffers(RenderType layer, List<VertexBuffer> buffers,
                                     List<Matrix4f> poses) {
        Vec3 c = camera;
        // Model-view × real pose × the camera-to-anchor offset; for example, an anchor x of 32
        // with the camera at 37.9 translates x by -5.9.
        Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(realPose)
                .translate((float) (ax - c.x), (float) (ay - c.y), (float) (az - c.z));
        layer.setupRenderState();
        try {
            ShaderInstance shader = RenderSystem.getShader();
            // With no shader bound, nothing is drawn, but the render state is still cleared.
            if (shader != null) {
                Matrix4f projection = RenderSystem.getProjectionMatrix();
                shader.setDefaultUniforms(layer.mode(), modelView, projection,
                        Minecraft.getInstance().getWindow());
                shader.apply();
                Matrix4f applied = null;
                try {
                    for (int i = 0; i < buffers.size(); i++) {
                        Matrix4f extra = poses == null ? null : poses.get(i);
                        // The matrix is re-uploaded only for a buffer with its own pose, or for
                        // the first buffer after one. applied remembers the last extra pose, so a
                        // null entry resets the base matrix.
                        if (extra != null || applied != null) {
                            Matrix4f want = extra == null ? modelView : new Matrix4f(modelView).mul(extra);
                            if (shader.MODEL_VIEW_MATRIX != null) {
                                shader.MODEL_VIEW_MATRIX.set(want);
                                shader.MODEL_VIEW_MATRIX.upload();
                            }
                            applied = extra;
                        }
                        VertexBuffer vb = buffers.get(i);
                        vb.bind();
                        vb.draw();
                    }
                } finally {
                    // Cleared even if a draw throws, before the buffer unbind and the render-state
                    // reset.
                    shader.clear();
                }
                VertexBuffer.unbind();
            }
        } finally {
            layer.clearRenderState();
        }
    }

    /** Fallback: one anchored immediate draw of the whole pass. */
    private static void anchoredImmediate(RenderType layer, Consumer<VertexConsumer> draw) {
        try {
            // The whole pass is rebuilt through the Tesselator. In cache mode it was built with
            // the identity pose, so drawBuffers adds the anchor offset.
            BufferBuilder b = Tesselator.getInstance().begin(layer.mode(), layer.format());
            draw.accept(b);
            MeshData mesh = b.build();
            if (mesh == null) {
                return;
            }
            if (scratchVbo == null) {
                scratchVbo = new VertexBuffer(VertexBuffer.Usage.DYNAMIC);
            }
            scratchVbo.bind();
            scratchVbo.upload(mesh);
            VertexBuffer.unbind();
            drawBuffers(layer, List.of(scratchVbo));
        } catch (Throwable t) {
            // A failure here also disables the cache, and the pass is not drawn this frame.
            fail("anchored pass", t);
        }
    }

    private static void sweep() {
        Iterator<Map.Entry<Object, TintState>> it = states.entrySet().iterator();
        while (it.hasNext()) {
            TintState st = it.next().getValue();
            if (st.seenFrame != frame) {
                // Only the spot and direct segments hold buffers; slot 0 is null.
                st.segs[PASS_SPOT].close();
                st.segs[PASS_DIRECT].close();
                it.remove();
            }
        }
    }

    private static void releaseAll() {
        try {
            for (TintState st : states.values()) {
                st.segs[PASS_SPOT].close();
                st.segs[PASS_DIRECT].close();
            }
            states.clear();
            if (tintVbo != null) {
                tintVbo.close();
            }
            tintVbo = null;
            tintStored = false;
            tintHasMesh = false;
            tintRefs = null;
            tintVals = null;
            if (scratchVbo != null) {
                scratchVbo.close();
            }
            scratchVbo = null;
        } catch (Throwable t) {
            states.clear();
            tintVbo = null;
            scratchVbo = null;
            tintStored = false;
        }
    }

    /** The consumer passed to the pass while collecting drawSpot calls. Any write to it means the
     *  calls were not intercepted, so the pass falls back to an anchored immediate draw. */
    private static final class Marker implements VertexConsumer {
        /**
         * Reset by drawSegments before each collection run. Any method below that is called on the
         * marker sets it.
         */
        boolean touched;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            touched = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            touched = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            touched = true;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            touched = true;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            touched = true;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            touched = true;
            return this;
        }
    }
}
