/*
 * Replays a lamp head or base from a log of its own putBulkData calls, rebuilding the poses with
 * MountFrame instead of running the lamp renderer each frame. headBegin and baseBegin pass each
 * part's input to begin, which returns ORIGINAL the first time it sees an input and CAPTURE the
 * next frame if the input is unchanged. On CAPTURE the caller draws through captureSource and then
 * calls captureEnd, which checks the log and keeps it as a Program. Later frames with the same
 * input replay it (DONE); in GPU debug mode CHECK instead routes the original into checkSource,
 * and checkEnd compares the bytes before drawing the replay. Pending part, scratch vectors and the
 * probe are static and shared, so all of this runs only on the render thread.
 */
package com.example.createtickcontroller.client;

import com.example.createtickcontroller.client.flw.GpuSelfCheck;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.goldskinmc.lightworks.render.MountFrame;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.extensions.IVertexConsumerExtension;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Replays a Lightworks lamp body from recorded buffer calls instead of running
 * Lightworks' renderer again.
 *
 * <p>Poses are rebuilt with Lightworks' own MountFrame methods.</p>
 *
 * <p>A part is first drawn normally, then recorded and checked against the
 * rebuilt poses. A draw that writes vertices directly, asks for another render
 * type or otherwise cannot be reproduced keeps Lightworks' own drawing.</p>
 */
public final class LightworksBodyReplay {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Results of headBegin and baseBegin.
    public static final int ORIGINAL = 0;
    /**
     * The replay has already been written to the caller's buffer, so Lightworks' renderer must be
     * skipped for this part.
     */
    public static final int DONE = 1;
    /**
     * The caller must draw through captureSource(real) and then call captureEnd with the same
     * PoseStack; until then the pending program stays set and state() refuses every other lamp.
     */
    public static final int CAPTURE = 2;
    /** Compare the replay against the original draw before drawing it. */
    public static final int CHECK = 3;

    /**
     * Program kinds: a head may have a yoke and a tilted segment plus a lens buffer; a base has
     * exactly one buffer and one pose.
     */
    private static final int HEAD = 0;
    private static final int BASE = 1;

    // Recorded buffer operations.
    private static final byte OP_BUFFER = 0;
    /**
     * One OP_QUAD is logged per three-float putBulkData call, one OP_BUFFER per getBuffer call.
     */
    private static final byte OP_QUAD = 1;

    /**
     * COLOR_RECORDED is zero, so it is the default of a freshly allocated colorMode array.
     */
    private static final byte COLOR_RECORDED = 0;
    private static final byte COLOR_SHADE = 1;

    /**
     * Hard cap on logged operations; room() fails the program when it is reached, so the arrays
     * never grow past this many entries.
     */
    private static final int MAX_OPS = 2048;
    // Integers per cached vertex: x y z u v overlay light normal.
    private static final int VERTEX_INTS = 8;
    /**
     * logs is never reset in this class, so at most four fall-back messages are written over the
     * whole session.
     */
    private static final int MAX_LOGS = 4;
    /**
     * Picks which bytes of the baked normal int hold x, y and z in buildVertices.
     */
    private static final boolean LITTLE_ENDIAN =
            ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    /** Bumped by invalidateAll; programs from an older epoch are dropped. */
    private static volatile int epoch;

    /**
     * Set after MountFrame has been called once without throwing; link() runs only while this is
     * false.
     */
    private static boolean linked;
    /**
     * Once set, state() returns null for every lamp, so replay stays off for the rest of the
     * session.
     */
    private static boolean broken;

    /** Part and program of the draw currently being captured or checked. */
    private static Part pendingPart;
    /**
     * A non-null pendingProgram also makes state() return null, so another lamp drawn before
     * captureEnd or checkEnd falls back to ORIGINAL.
     */
    private static Program pendingProgram;
    /**
     * Only used for the log message and the self-check report; null when the owner is not a
     * BlockEntity.
     */
    private static BlockPos pendingPos;

    /**
     * One shared source; its delegate is set by captureSource and cleared by clearPending.
     */
    private static final CaptureSource CAPTURE_SOURCE = new CaptureSource();
    /**
     * Created on first use by checkSource(), which only debug mode reaches.
     */
    private static CheckSource checkSource;
    /**
     * Shared probe; every user calls reset() before feeding it a quad.
     */
    private static final Probe PROBE = new Probe();

    /**
     * Scratch objects shared by all calls, which is only sound because state() limits the class to
     * the render thread.
     */
    private static final Vector3f SCRATCH = new Vector3f();
    private static final Vector3f SHADE_SCRATCH = new Vector3f();
    private static final Vector3f NORMAL_SCRATCH = new Vector3f();
    /**
     * Holds the 16 pose-matrix floats, then is reused for the 9 normal-matrix floats.
     */
    private static final float[] M_A = new float[16];
    /**
     * Same 16 + 9 layout as Program.poseBits, filled by copyPose during verifySegment.
     */
    private static final int[] POSE_BITS = new int[25];
    // Reused return value for solidColor. Valid only until the next call.
    private static final float[] RGB = new float[3];

    // Whether the most recent replay used vertex writing.
    private static boolean lastReplayVertex;
    // Consumer left open by the previous emit of the same replay, and whether it takes vertices.
    private static VertexConsumer emitVc;
    /**
     * When a second segment starts without its own getBuffer, emit continues with this consumer
     * and mode.
     */
    private static boolean emitVertex;

    /**
     * Count of fall-back messages written so far, compared against MAX_LOGS.
     */
    private static int logs;

    // True when BufferBuilder keeps the default putBulkData and baked lighting/normal methods.
    private static final boolean PLAIN_BUFFER_BUILDER =
            plainBulk(BufferBuilder.class);

    private LightworksBodyReplay() {
    }

    /** Drops all recorded programs on their next use. */
    public static void invalidateAll() {
        // Parts and programs store the epoch they were made under, so after a bump begin finds no
        // match, drops the program and starts over with an ORIGINAL frame.
        epoch++;
    }

    /**
     * getMethod also finds inherited public methods, and getDeclaringClass tells whether c
     * overrides them; all four must still come from the interfaces.
     */
    private static boolean plainBulk(Class<?> c) {
        try {
            // Vertices are written directly only if none of these defaults is overridden.
            return c.getMethod("putBulkData", PoseStack.Pose.class, BakedQuad.class,
                            float.class, float.class, float.class, float.class, int.class, int.class)
                    .getDeclaringClass() == VertexConsumer.class
                    && c.getMethod("putBulkData", PoseStack.Pose.class, BakedQuad.class,
                            float[].class, float.class, float.class, float.class, float.class,
                            int[].class, int.class, boolean.class)
                    .getDeclaringClass() == VertexConsumer.class
                    && c.getMethod("applyBakedLighting", int.class, java.nio.ByteBuffer.class)
                    .getDeclaringClass() == IVertexConsumerExtension.class
                    && c.getMethod("applyBakedNormals", Vector3f.class, java.nio.ByteBuffer.class,
                            Matrix3f.class).getDeclaringClass() == IVertexConsumerExtension.class;
        } catch (Throwable t) {
            // Any reflection failure counts as overridden, which keeps the putBulkData-only path.
            return false;
        }
    }

    /** Replay state of one lamp instance, attached to the BE it belongs to. */
    static final class State {
        /**
         * Head and base are tracked separately, so one can replay while the other keeps
         * Lightworks' own drawing.
         */
        final Part head = new Part();
        final Part base = new Part();
    }

    /** One of the two parts of a Lightworks lamp. */
    static final class Part {
        // What the previous frame looked like, to see a future steady state.
        boolean seen;
        /**
         * Set when capture or check failed; begin keeps returning ORIGINAL while the input stays
         * the same, and clears it when the input changes.
         */
        boolean failed;
        /**
         * Input of the last frame seen; floats arrive as raw int bits, so type and facing are
         * compared by identity and numbers bit for bit.
         */
        Object type;
        Direction facing;
        int yaw;
        int tilt;
        int rgb;
        int bright;
        int light;
        int epoch;

        /**
         * Replayable program for the current input; null until a capture has passed finish and
         * verify.
         */
        Program program;

        /**
         * Raw-bit comparison means 0.0f and -0.0f differ, so a yaw that flips sign of zero counts
         * as a new input.
         */
        boolean same(Object t, Direction f, int y, int ti, int r, int b, int l, int e) {
            return type == t && facing == f && yaw == y && tilt == ti
                    && rgb == r && bright == b && light == l && epoch == e;
        }

        void set(Object t, Direction f, int y, int ti, int r, int b, int l, int e) {
            type = t;
            facing = f;
            yaw = y;
            tilt = ti;
            rgb = r;
            bright = b;
            light = l;
            epoch = e;
        }
    }

    /** Recorded buffer calls of one part. */
    static final class Program {
        /**
         * HEAD or BASE; decides the buffer-count rules in finish and the pose steps in verify and
         * replay.
         */
        final int kind;
        final Object type;
        final Direction facing;
        final int yaw;
        final int tilt;
        final int rgb;
        /**
         * Raw bits of the head brightness; a value of 0 or more means the last getBuffer is a lens
         * buffer.
         */
        final int bright;
        final int light;
        final int epoch;

        /**
         * Number of logged operations; all per-op arrays below are indexed 0..count-1.
         */
        int count;

        /**
         * op, seg, buf, quad, lights and overlays run in parallel; color holds four floats (r, g,
         * b, a) per op, so op i uses color[i*4 .. i*4+3].
         */
        byte[] op = new byte[64];
        /** Pose segment of each operation; -1 takes the segment of the next quad. */
        byte[] seg = new byte[64];
        /**
         * For a quad, the number of the getBuffer it was written to; for OP_BUFFER, its own
         * number.
         */
        short[] buf = new short[64];
        // COLOR_SHADE where the color is recomputed from the pose on replay.
        byte[] colorMode;
        /**
         * Quads are kept by reference and read again on every replay.
         */
        BakedQuad[] quad = new BakedQuad[64];
        float[] color = new float[256];
        int[] lights = new int[64];
        int[] overlays = new int[64];

        /** Pose objects seen while recording; cleared by finish. */
        final PoseStack.Pose[] poses = new PoseStack.Pose[2];
        /**
         * Exact float bits of each pose when it was first seen, compared later against the
         * MountFrame rebuild.
         */
        final int[][] poseBits = new int[2][25];
        /**
         * Number of distinct pose objects seen, at most two.
         */
        int segments;
        /**
         * Segment of the last logged quad; segments may only stay the same or increase.
         */
        int lastSeg = -1;
        /**
         * Counts every getBuffer call, even ones that room() refused to log, so Recorder ids stay
         * in step with this count.
         */
        int buffers;

        /**
         * First failure wins; later calls to fail keep the original reason.
         */
        boolean bad;
        String why;

        // Cached vertex data for direct writing.
        int[] vStart;
        /**
         * Per op: offset into vtx and number of cached vertices; vStart stays -1 until
         * buildVertices has run for that quad.
         */
        int[] vCount;
        /**
         * Packed VERTEX_INTS ints per vertex for all cached quads, filled up to vUsed.
         */
        int[] vtx;
        int vUsed;
        /**
         * Set once the last segment has passed the comparison, after which vertexReady skips it.
         */
        boolean vChecked;
        /**
         * Once set, every later replay of this program uses putBulkData for all remaining quads.
         */
        boolean vFailed;

        Program(int kind, Object type, Direction facing, int yaw, int tilt,
                int rgb, int bright, int light, int epoch) {
            this.kind = kind;
            this.type = type;
            this.facing = facing;
            this.yaw = yaw;
            this.tilt = tilt;
            this.rgb = rgb;
            this.bright = bright;
            this.light = light;
            this.epoch = epoch;
        }

        /**
         * Same bit-exact test as Part.same, so a program only replays for the exact input it was
         * recorded with.
         */
        boolean matches(Object t, Direction f, int y, int ti, int r, int b, int l, int e) {
            return type == t && facing == f && yaw == y && tilt == ti
                    && rgb == r && bright == b && light == l && epoch == e;
        }

        void fail(String reason) {
            if (!bad) {
                bad = true;
                why = reason;
            }
        }

        /**
         * Capacity doubles as needed (64, 128, ... 2048); when count reaches MAX_OPS the program
         * is failed and nothing more is logged.
         */
        private boolean room() {
            if (count >= MAX_OPS) {
                fail("more than " + MAX_OPS + " calls");
                return false;
            }
            // All parallel arrays grow together so an index stays valid in each; color gets four
            // slots per op.
            if (count == op.length) {
                int n = count * 2;
                op = Arrays.copyOf(op, n);
                seg = Arrays.copyOf(seg, n);
                buf = Arrays.copyOf(buf, n);
                quad = Arrays.copyOf(quad, n);
                color = Arrays.copyOf(color, n * 4);
                lights = Arrays.copyOf(lights, n);
                overlays = Arrays.copyOf(overlays, n);
            }
            return true;
        }

        /**
         * buffers is incremented before the room check so the id handed to the Recorder still
         * matches even if this op is not logged.
         */
        void addBuffer() {
            buffers++;
            if (!room()) {
                return;
            }
            op[count] = OP_BUFFER;
            // -1 means the getBuffer takes the segment of the next quad, filled in by addQuad or
            // finish.
            seg[count] = -1;
            buf[count] = (short) (buffers - 1);
            count++;
        }

        /**
         * Logs one putBulkData call; the quad must go to the newest buffer and use one of at most
         * two poses, in non-decreasing segment order.
         */
        void addQuad(int recorderId, PoseStack.Pose pose, BakedQuad q,
                     float r, float g, float b, float a, int light, int overlay) {
            if (bad) {
                return;
            }
            // Example: after two getBuffer calls buffers is 2, so only id 1 is accepted; a quad on
            // id 0 fails the program.
            if (recorderId != buffers - 1) {
                // The quad reached a consumer that is no longer current, so
                // buffer order is not evidence we can rely on.
                fail("quad written to an older consumer");
                return;
            }
            // Poses are told apart by identity, not by their matrices.
            int s = -1;
            // No early exit is needed because at most two poses are stored.
            for (int i = 0; i < segments; i++) {
                if (poses[i] == pose) {
                    s = i;
                }
            }
            if (s < 0) {
                if (segments == poses.length) {
                    // Only two pose segments are supported.
                    fail("more than two poses");
                    return;
                }
                // The pose bits are copied at first use, while the matrices still hold the values
                // used for this quad.
                poses[segments] = pose;
                copyPose(pose, poseBits[segments]);
                s = segments++;
            }
            // Example: quads on segment 0, then 1, then 0 again fail here, because replay emits
            // each segment only once in order.
            if (s < lastSeg) {
                fail("poses interleaved");
                return;
            }
            lastSeg = s;

            if (!room()) {
                return;
            }
            // Walks back over trailing getBuffer ops still at -1 and gives them this quad's
            // segment, so a buffer is opened in the segment of its first quad.
            for (int i = count - 1; i >= 0 && seg[i] == -1; i--) {
                seg[i] = (byte) s;
            }
            op[count] = OP_QUAD;
            seg[count] = (byte) s;
            buf[count] = (short) recorderId;
            quad[count] = q;
            color[count * 4] = r;
            color[count * 4 + 1] = g;
            color[count * 4 + 2] = b;
            color[count * 4 + 3] = a;
            lights[count] = light;
            overlays[count] = overlay;
            count++;
        }

        /**
         * Checks the recorded shape. Returns null if it can be replayed,
         * otherwise the reason it cannot.
         */
        String finish() {
            // Pose references are only needed while recording.
            poses[0] = poses[1] = null;
            // A failure during recording (render type, direct write, too many calls or poses) is
            // reported as is.
            if (bad) {
                return why;
            }
            // No quad was logged, so there is nothing to replay.
            if (segments == 0) {
                return "nothing drawn";
            }
            // A quad needs a consumer, so the log must start with a getBuffer for replay to open
            // one.
            if (count == 0 || op[0] != OP_BUFFER) {
                return "quad before any getBuffer";
            }
            // NaN brightness compares false, so it counts as no lens.
            boolean lens = kind == HEAD && Float.intBitsToFloat(bright) >= 0f;
            // Example: a head with brightness 0.5 and three getBuffer calls has a lens and two
            // solid buffers, so it may use one or two poses.
            int solid = buffers - (lens ? 1 : 0);
            // A base must use exactly one buffer and one pose.
            if (kind == BASE) {
                if (buffers != 1 || segments != 1) {
                    return buffers + " getBuffer calls (" + segments + " poses)";
                }
            } else {
                // A head draws one or two solid buffers, with no more poses than
                // solid buffers, plus an optional lens buffer.
                if (solid < 1 || solid > 2 || segments > solid) {
                    return buffers + " getBuffer calls (" + segments + " poses)";
                }
            }

            // getBuffer ops after the last quad still have -1; they join the last segment so
            // replay opens them too, matching the original call sequence.
            for (int i = 0; i < count; i++) {
                if (seg[i] == -1) {
                    seg[i] = (byte) (segments - 1);
                }
            }
            // Only shaded quads in solid buffers are recoloured from the rebuilt pose on replay;
            // lens quads and unshaded quads keep their logged colour.
            colorMode = new byte[count];
            for (int i = 0; i < count; i++) {
                if (op[i] == OP_QUAD && buf[i] < solid && quad[i].isShade()) {
                    colorMode[i] = COLOR_SHADE;
                }
            }
            // Vertex caches are sized now that count is final; -1 marks quads not yet built.
            vStart = new int[count];
            vCount = new int[count];
            Arrays.fill(vStart, -1);
            return null;
        }

        /**
         * Same solid/lens split as in finish: any buffer below the lens buffer is solid.
         */
        boolean solid(int i) {
            return buf[i] < buffers - (kind == HEAD && Float.intBitsToFloat(bright) >= 0f ? 1 : 0);
        }
    }

    /** Starts a lamp head draw; returns ORIGINAL, DONE, CAPTURE or CHECK. */
    public static int headBegin(Object be, PoseStack ps, MultiBufferSource buffer, Object type,
                                Direction facing, float yaw, float tilt, int rgb,
                                float bright, int light) {
        // Floats are passed as raw bits so all later comparisons are exact.
        State st = state(be);
        return st == null ? ORIGINAL
                : begin(st.head, HEAD, be, ps, buffer, type, facing,
                Float.floatToRawIntBits(yaw), Float.floatToRawIntBits(tilt),
                rgb, Float.floatToRawIntBits(bright), light);
    }

    /**
     * A base has no tilt, colour or brightness, so those are passed as zero.
     */
    public static int baseBegin(Object be, PoseStack ps, MultiBufferSource buffer, Object type,
                                Direction facing, float yaw, int light) {
        State st = state(be);
        return st == null ? ORIGINAL
                : begin(st.base, BASE, be, ps, buffer, type, facing,
                Float.floatToRawIntBits(yaw), 0, 0, 0, light);
    }

    /** Wraps the real source so the pending program records the buffer calls. */
    public static MultiBufferSource captureSource(MultiBufferSource real) {
        // Must only be used after begin returned CAPTURE, since the wrapper logs into the pending
        // program.
        CAPTURE_SOURCE.delegate = real;
        return CAPTURE_SOURCE;
    }

    /**
     * completed is false when the renderer threw; the pending state is cleared first so nothing
     * stays pending whatever happens next.
     */
    public static void captureEnd(PoseStack ps, boolean completed) {
        Part part = pendingPart;
        Program g = pendingProgram;
        BlockPos pos = pendingPos;
        clearPending();
        if (part == null || g == null) {
            return;
        }

        // finish checks the log's shape, then verify checks that MountFrame rebuilds the same
        // poses and shading.
        String why = completed ? g.finish() : "renderer threw";
        if (why == null) {
            why = verify(g, ps);
        }
        if (why != null) {
            // Keep the original drawing for this part until its input changes.
            part.failed = true;
            if (logs < MAX_LOGS) {
                logs++;
                LOGGER.info("[CTC] Lightworks body replay: lamp at {} keeps "
                                + "Lightworks' own drawing ({})",
                        pos == null ? "?" : pos.toShortString(), why);
            }
            return;
        }
        // From the next frame with the same input on, begin replays this program.
        part.program = g;
    }

    /** Buffer source that collects the original draw for comparison. */
    public static MultiBufferSource checkSource() {
        // A check source wraps a 64 KiB byte buffer, so it is made only when debug mode first
        // needs it.
        if (checkSource == null) {
            checkSource = new CheckSource();
        }
        // A fresh BufferBuilder per check, on the same reused bytes.
        checkSource.begin();
        return checkSource;
    }

    /** Compare the finished original against the replay; returns whether the replay was drawn. */
    public static boolean checkEnd(PoseStack ps, MultiBufferSource real) {
        // Must follow a CHECK result, with the original already drawn into checkSource().
        Part part = pendingPart;
        Program g = pendingProgram;
        BlockPos pos = pendingPos;
        clearPending();
        CheckSource cs = checkSource;
        if (part == null || g == null || cs == null) {
            return false;
        }
        // Copy the original before the validation replays reuse the builder.
        byte[] original = cs.finish();
        // Read now, because the next cs.begin() resets the flag.
        boolean other = cs.other;

        // Replay with direct vertex writing where allowed.
        cs.begin();
        // May write vertices directly, and also builds and checks the vertex cache as it goes.
        replay(g, ps, cs, false);
        // Read now, because the second replay resets it.
        boolean vertexMode = lastReplayVertex;
        byte[] replayed = cs.finish();

        // Replay with putBulkData calls only.
        cs.begin();
        // callsOnly forces putBulkData so that path is checked even when direct writing is used.
        replay(g, ps, cs, true);
        byte[] calls = cs.finish();

        List<String> lines = new ArrayList<>(2);
        // cs.other here reflects the last replay; both replays ask only for cutout.
        if (other || cs.other) {
            lines.add("a render type other than cutout was requested");
        }
        // Both comparisons are byte for byte on the finished vertex data.
        if (!Arrays.equals(original, replayed)) {
            lines.add(diff(vertexMode ? "vertex replay" : "putBulkData replay", original, replayed));
        }
        if (!Arrays.equals(original, calls)) {
            lines.add(diff("putBulkData replay", original, calls));
        }
        // The result is reported with or without differences.
        GpuSelfCheck.LW_BODIES.report(pos == null ? BlockPos.ZERO : pos, lines);
        if (!lines.isEmpty()) {
            // Drops the program and blocks recapture until the input changes; the caller has to
            // draw the original again since nothing reached the real buffer.
            part.program = null;
            part.failed = true;
            return false;
        }

        // The original went to the check source, so the real buffer gets the replay.
        replay(g, ps, real, false);
        return true;
    }

    /** Clears the pending state and drops any unfinished check buffer. */
    public static void checkDone() {
        // Cleanup after a check that did not reach checkEnd; discard builds and frees any open
        // builder.
        clearPending();
        if (checkSource != null) {
            checkSource.discard();
        }
    }

    /**
     * Returns null, and so ORIGINAL, when replay is off or broken, another draw is pending, or the
     * call is off the render thread where the shared statics would be unsafe.
     */
    private static State state(Object be) {
        if (!TickControllerClientConfig.lightworksBodyReplay
                || broken || pendingProgram != null || !RenderSystem.isOnRenderThread()) {
            return null;
        }
        // The owner must be a BlockEntity that also implements the holder accessor where the State
        // is kept.
        if (!(be instanceof LightworksBodyReplayHolder holder) || !(be instanceof BlockEntity tile)) {
            return null;
        }
        // A BE without a level, or in any other level, keeps Lightworks' drawing.
        Level level = tile.getLevel();
        // Only the client level and Create's virtual render worlds.
        if (level == null || (level != Minecraft.getInstance().level
                && !(level instanceof VirtualRenderWorld))) {
            return null;
        }
        // The first eligible lamp triggers the MountFrame check.
        if (!linked && !link()) {
            return null;
        }
        // The State lives on the block entity and is created on first use.
        if (holder.createTickController$lwBodyReplay() instanceof State st) {
            return st;
        }
        State st = new State();
        holder.createTickController$setLwBodyReplay(st);
        return st;
    }

    /**
     * Calls MountFrame.toCorner on a throwaway stack; any Throwable sets broken and disables
     * replay for good.
     */
    private static boolean link() {
        try {
            // Call MountFrame once; if that fails, replay stays off.
            MountFrame.toCorner(new PoseStack());
            linked = true;
            return true;
        } catch (Throwable t) {
            broken = true;
            LOGGER.warn("[CTC] Lightworks body replay disabled: MountFrame not usable", t);
            return false;
        }
    }

    /**
     * Example: yaw 0 on frame 1 gives ORIGINAL, yaw 0 again on frame 2 gives CAPTURE, and frame 3
     * replays (DONE); a different yaw on frame 2 gives ORIGINAL again, so capture needs two equal
     * frames in a row.
     */
    private static int begin(Part part, int kind, Object be, PoseStack ps,
                             MultiBufferSource buffer, Object type, Direction facing,
                             int yaw, int tilt, int rgb, int bright, int light) {
        // Read once so all comparisons in this call use the same epoch.
        int e = epoch;
        Program g = part.program;
        // A matching program replays; a stale one is dropped and the part is treated as new.
        if (g != null) {
            if (g.matches(type, facing, yaw, tilt, rgb, bright, light, e)) {
                // In debug mode, compare the replay against the original draw when due.
                if (TickControllerClientConfig.flywheelGpuDebug && GpuSelfCheck.LW_BODIES.due()) {
                    setPending(part, g, be);
                    return CHECK;
                }
                replay(g, ps, buffer, false);
                return DONE;
            }
            // Input changed; the part has to be recorded again.
            part.program = null;
        }
        // The input matched last frame, so it is stable enough to record, unless an earlier
        // capture failed for it.
        if (part.seen && part.same(type, facing, yaw, tilt, rgb, bright, light, e)) {
            if (part.failed) {
                return ORIGINAL;
            }
            // Input fields are passed already in raw bits; the program keeps them for matches and
            // replay.
            setPending(part, new Program(kind, type, facing, yaw, tilt, rgb, bright, light, e), be);
            return CAPTURE;
        }
        // New or changed input: remember it and clear any previous failure.
        part.set(type, facing, yaw, tilt, rgb, bright, light, e);
        part.seen = true;
        part.failed = false;
        return ORIGINAL;
    }

    /**
     * Stores the part, the program and, for the log, the owner's position.
     */
    private static void setPending(Part part, Program g, Object be) {
        pendingPart = part;
        pendingProgram = g;
        pendingPos = be instanceof BlockEntity tile ? tile.getBlockPos() : null;
    }

    private static void clearPending() {
        pendingPart = null;
        pendingProgram = null;
        pendingPos = null;
        // The capture source must not keep the real buffer between draws.
        CAPTURE_SOURCE.delegate = null;
    }

    /** Checks that MountFrame rebuilds the recorded poses and shading. */
    private static String verify(Program g, PoseStack ps) {
        // Same MountFrame steps as replay, in the same order; pushPose and popPose in finally
        // leave the caller's stack unchanged even if MountFrame throws.
        ps.pushPose();
        try {
            // Values are turned back from raw bits to the floats the renderer was given.
            MountFrame.enter(ps, g.facing);
            MountFrame.yaw(ps, Float.intBitsToFloat(g.yaw));
            if (g.kind == HEAD) {
                // The yoke segment is checked before the tilt.
                if (g.segments == 2) {
                    ps.pushPose();
                    MountFrame.toCorner(ps);
                    String why = verifySegment(g, 0, ps.last());
                    ps.popPose();
                    if (why != null) {
                        return "yoke: " + why;
                    }
                }
                // Tilt comes after the yoke was checked, so only the head segment is tilted.
                MountFrame.tilt(ps, Float.intBitsToFloat(g.tilt));
            }
            // The last segment is the tilted head for a head and the only segment for a base.
            MountFrame.toCorner(ps);
            return verifySegment(g, g.segments - 1, ps.last());
        } finally {
            ps.popPose();
        }
    }

    /**
     * The rebuilt pose must match the recorded pose to the bit, and each solid quad of this
     * segment must have the colour solidColor computes from it.
     */
    private static String verifySegment(Program g, int s, PoseStack.Pose pose) {
        // Reuses the shared POSE_BITS array, so the result is only valid until the next call.
        copyPose(pose, POSE_BITS);
        if (!Arrays.equals(POSE_BITS, g.poseBits[s])) {
            return "pose not reproduced";
        }
        // Lens quads and quads of other segments are skipped; only r, g and b are compared, not
        // alpha.
        for (int i = 0; i < g.count; i++) {
            if (g.op[i] != OP_QUAD || g.seg[i] != s || !g.solid(i)) {
                continue;
            }
            // An unshaded solid quad gets 1, 1, 1, so its recorded colour must be white to pass.
            float[] c = solidColor(g, i, pose);
            for (int k = 0; k < 3; k++) {
                // Raw-bit comparison, so even a last-bit float difference fails the check.
                if (Float.floatToRawIntBits(c[k]) != Float.floatToRawIntBits(g.color[i * 4 + k])) {
                    return "shade not reproduced";
                }
            }
        }
        return null;
    }

    /**
     * Shade of a solid quad in the pose it was drawn with. RGB is reused, so
     * callers must not retain the returned array.
     */
    private static float[] solidColor(Program g, int i, PoseStack.Pose pose) {
        // Unshaded quads keep the full factor of 1.
        float f = 1f;
        BakedQuad q = g.quad[i];
        // Shading depends on the face direction after the normal matrix of the pose.
        if (q.isShade()) {
            Direction d = q.getDirection();
            Vector3f v = SHADE_SCRATCH.set(d.getStepX(), d.getStepY(), d.getStepZ());
            pose.normal().transform(v);
            // Example: a face turned to +Y gives 1, to -Y 0.5, to ±Z 0.8 and to ±X 0.6; tilted
            // normals blend by the squared components.
            f = v.x * v.x * 0.6f + v.z * v.z * 0.8f + v.y * v.y * (v.y > 0f ? 1f : 0.5f);
        }
        // All three channels share the same factor, so the result is always a grey.
        RGB[0] = 1f * f;
        RGB[1] = 1f * f;
        RGB[2] = 1f * f;
        return RGB;
    }

    /** Exact float bits of the pose matrix followed by the normal matrix. */
    private static void copyPose(PoseStack.Pose pose, int[] out) {
        // M_A is first filled with the 16 pose floats.
        pose.pose().get(M_A);
        for (int i = 0; i < 16; i++) {
            out[i] = Float.floatToRawIntBits(M_A[i]);
        }
        // Then reused for the 9 normal floats, written after the 16 matrix entries.
        pose.normal().get(M_A);
        for (int i = 0; i < 9; i++) {
            out[16 + i] = Float.floatToRawIntBits(M_A[i]);
        }
    }

    /**
     * Rebuilds the poses exactly as verify did and emits the ops; callsOnly forces putBulkData for
     * every quad.
     */
    private static void replay(Program g, PoseStack ps, MultiBufferSource buffer, boolean callsOnly) {
        // Reset so checkEnd learns whether this replay wrote any vertices directly.
        lastReplayVertex = false;
        // A fresh replay must not continue a consumer left by an earlier one.
        emitVc = null;
        ps.pushPose();
        try {
            MountFrame.enter(ps, g.facing);
            MountFrame.yaw(ps, Float.intBitsToFloat(g.yaw));
            int i = 0;
            if (g.kind == HEAD) {
                // Yoke segment first, then the tilted head.
                if (g.segments == 2) {
                    ps.pushPose();
                    MountFrame.toCorner(ps);
                    // Returns where segment 0 ended, so the tilted segment continues from that op.
                    i = emit(g, i, 0, ps.last(), buffer, callsOnly);
                    ps.popPose();
                }
                // Applied after the yoke pose is popped, matching verify.
                MountFrame.tilt(ps, Float.intBitsToFloat(g.tilt));
            }
            MountFrame.toCorner(ps);
            // The return value is not needed after the last segment.
            emit(g, i, g.segments - 1, ps.last(), buffer, callsOnly);
        } finally {
            ps.popPose();
        }
    }

    /**
     * Runs ops from i while they belong to segment s and returns the first op of the next segment;
     * the segment order was fixed during recording.
     */
    private static int emit(Program g, int i, int s, PoseStack.Pose pose,
                            MultiBufferSource buffer, boolean callsOnly) {
        // On the second segment, the consumer and mode left by the first are reused until a new
        // getBuffer replaces them.
        VertexConsumer vc = i > 0 ? emitVc : null;
        boolean vertex = i > 0 && emitVertex;
        while (i < g.count && g.seg[i] == s) {
            // Each getBuffer is replayed, so the caller's buffer source sees the same number of
            // calls as the original.
            if (g.op[i] == OP_BUFFER) {
                // Always cutout; programs that asked for anything else were failed during capture.
                vc = buffer.getBuffer(RenderType.cutout());
                // Write vertices directly only into a plain BufferBuilder.
                vertex = !callsOnly && PLAIN_BUFFER_BUILDER && vc.getClass() == BufferBuilder.class;
            } else {
                // Offset of this op's colours in the four-per-op color array.
                int c = i * 4;
                float r;
                float green;
                float b;
                // Shaded solid quads get their colour recomputed from the pose being drawn with.
                if (g.colorMode[i] == COLOR_SHADE) {
                    float[] rgb = solidColor(g, i, pose);
                    r = rgb[0];
                    green = rgb[1];
                    b = rgb[2];
                } else {
                    r = g.color[c];
                    green = g.color[c + 1];
                    b = g.color[c + 2];
                }
                // Direct writing is only used while the vertex cache builds and matches; otherwise
                // the quad goes through putBulkData.
                if (vertex && vertexReady(g, i, pose, r, green, b)) {
                    writeVertices(g, i, pose, vc, r, green, b);
                    lastReplayVertex = true;
                } else {
                    // Alpha, light and overlay always come from the log.
                    vc.putBulkData(pose, g.quad[i], r, green, b, g.color[c + 3],
                            g.lights[i], g.overlays[i]);
                }
            }
            i++;
        }
        // Saved for the next segment's emit.
        emitVc = vc;
        emitVertex = vertex;
        return i;
    }

    /**
     * Builds the cached vertices and, until the last segment has passed, checks
     * that direct writing matches putBulkData for every quad of the segment.
     */
    private static boolean vertexReady(Program g, int i, PoseStack.Pose pose,
                                       float r, float green, float b) {
        // A failed cache stays failed for the life of the program.
        if (g.vFailed) {
            return false;
        }
        // The quad being drawn is built first; a build failure ends direct writing.
        if (g.vStart[i] < 0 && !buildVertices(g, i, pose)) {
            g.vFailed = true;
            return false;
        }
        // Until vChecked is set, every call compares all quads of the current segment, so any
        // mismatch is found before or at the first one drawn.
        if (!g.vChecked) {
            // Check each quad against direct packing, including its alpha.
            for (int k = 0; k < g.count; k++) {
                // Only quads of the same segment as i, because only that segment's pose is at
                // hand.
                if (g.op[k] != OP_QUAD || g.seg[k] != g.seg[i]) {
                    continue;
                }
                if (g.vStart[k] < 0 && !buildVertices(g, k, pose)) {
                    g.vFailed = true;
                    return false;
                }
                // Quad i uses the colour the caller already computed; other quads compute theirs
                // the same way emit would.
                float kr = r;
                float kg = green;
                float kb = b;
                if (k != i) {
                    if (g.colorMode[k] == COLOR_SHADE) {
                        float[] rgb = solidColor(g, k, pose);
                        kr = rgb[0];
                        kg = rgb[1];
                        kb = rgb[2];
                    } else {
                        kr = g.color[k * 4];
                        kg = g.color[k * 4 + 1];
                        kb = g.color[k * 4 + 2];
                    }
                }
                // Any difference between direct writing and putBulkData turns direct writing off
                // for this program.
                if (!sameAsDefault(g, k, pose, kr, kg, kb)) {
                    g.vFailed = true;
                    return false;
                }
            }
            // vChecked is set only when the last segment passes, so the first segment is checked
            // again on each replay until then.
            if (g.seg[i] == g.segments - 1) {
                g.vChecked = true;
            }
        }
        return true;
    }

    /** Caches position, uv, overlay, light and baked normal of one quad's vertices. */
    private static boolean buildVertices(Program g, int i, PoseStack.Pose pose) {
        // The baked data holds VERTEX_INTS ints per vertex; x, y, z come from its first three and
        // the baked normal from the last.
        BakedQuad q = g.quad[i];
        int[] raw = q.getVertices();
        int n = raw.length / VERTEX_INTS;
        // Example: a normal quad has 32 ints, so n is 4; an empty quad, more than 16 vertices or a
        // partial vertex cannot be cached.
        if (n == 0 || n > 16 || raw.length != n * VERTEX_INTS) {
            return false;
        }
        int c = i * 4;
        // Runs putBulkData on the probe with the logged colour to learn the u, v, overlay and
        // light values it emits.
        PROBE.reset();
        PROBE.putBulkData(pose, q, g.color[c], g.color[c + 1], g.color[c + 2],
                g.color[c + 3], g.lights[i], g.overlays[i]);
        // Other calls or a different vertex count mean the output is not one addVertex per baked
        // vertex.
        if (PROBE.unexpected || PROBE.n != n) {
            return false;
        }

        // The buffer starts at 512 ints or more and at least doubles, so it grows only a few
        // times.
        int need = g.vUsed + n * VERTEX_INTS;
        if (g.vtx == null) {
            g.vtx = new int[Math.max(need, 512)];
        } else if (need > g.vtx.length) {
            g.vtx = Arrays.copyOf(g.vtx, Math.max(need, g.vtx.length * 2));
        }
        int o = g.vUsed;
        for (int l = 0; l < n; l++) {
            // Start of vertex l in the probe output.
            int p = l * Probe.STRIDE;
            // The untransformed position is cached; writeVertices applies the pose on each replay.
            g.vtx[o] = raw[l * VERTEX_INTS];
            g.vtx[o + 1] = raw[l * VERTEX_INTS + 1];
            g.vtx[o + 2] = raw[l * VERTEX_INTS + 2];
            // Probe slots 4 to 7 are u, v, overlay and light, stored in cache slots 3 to 6.
            g.vtx[o + 3] = PROBE.out[p + 4];
            g.vtx[o + 4] = PROBE.out[p + 5];
            g.vtx[o + 5] = PROBE.out[p + 6];
            g.vtx[o + 6] = PROBE.out[p + 7];
            // Baked normal bytes, stored in little-endian order.
            int nw = raw[l * VERTEX_INTS + 7];
            // The normal int holds the bytes in memory order, so which bits are x, y and z depends
            // on the native byte order.
            int bx, by, bz;
            if (LITTLE_ENDIAN) {
                bx = nw & 0xFF;
                by = nw >>> 8 & 0xFF;
                bz = nw >>> 16 & 0xFF;
            } else {
                bx = nw >>> 24 & 0xFF;
                by = nw >>> 16 & 0xFF;
                bz = nw >>> 8 & 0xFF;
            }
            // Repacked with x in the low byte whatever the platform, which is the order
            // writeVertices reads.
            g.vtx[o + 7] = bx | by << 8 | bz << 16;
            o += VERTEX_INTS;
        }
        // The quad's vertices go at the old end of the cache.
        g.vStart[i] = g.vUsed;
        g.vCount[i] = n;
        g.vUsed = need;
        return true;
    }

    /** Whether direct writing gives the same vertices as putBulkData. */
    private static boolean sameAsDefault(Program g, int i, PoseStack.Pose pose,
                                         float r, float green, float b) {
        // Runs putBulkData on the probe, then writeVertices on the probe, and compares all eleven
        // values of every vertex bit for bit.
        int c = i * 4;
        PROBE.reset();
        PROBE.putBulkData(pose, g.quad[i], r, green, b, g.color[c + 3], g.lights[i], g.overlays[i]);
        if (PROBE.unexpected) {
            return false;
        }
        int n = PROBE.n;
        // Copied because the probe is reset and reused for the second run.
        int[] expected = Arrays.copyOf(PROBE.out, n * Probe.STRIDE);
        PROBE.reset();
        writeVertices(g, i, pose, PROBE, r, green, b);
        // Both runs must use the 11-argument addVertex only and give the same count and data.
        return !PROBE.unexpected && PROBE.n == n
                && Arrays.equals(expected, 0, expected.length, PROBE.out, 0, expected.length);
    }

    /** Writes the cached vertices of a quad the way putBulkData would. */
    private static void writeVertices(Program g, int i, PoseStack.Pose pose, VertexConsumer vc,
                                      float r, float green, float b) {
        // Mirrors putBulkData: face normal from the quad direction, position by the pose matrix,
        // and a nonzero baked normal decoded and put through the normal matrix.
        BakedQuad q = g.quad[i];
        // The face direction's unit step vector gives the normal when a vertex has no baked
        // normal.
        Vec3i dn = q.getDirection().getNormal();
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        // n lives in NORMAL_SCRATCH, shared across calls.
        Vector3f n = pose.transformNormal(dn.getX(), dn.getY(), dn.getZ(), NORMAL_SCRATCH);
        // Example: a logged alpha of 1.0 gives 255, 0.5 gives 127 after truncation.
        int alpha = (int) (g.color[i * 4 + 3] * 255f);
        // The channels are scaled like the alpha and truncated to ints when packed; 0.8 gives 204.
        float scaledR = 1f * r * 255f;
        float scaledG = 1f * green * 255f;
        float scaledB = 1f * b * 255f;
        int color = FastColor.ARGB32.color(alpha, (int) scaledR, (int) scaledG, (int) scaledB);
        int[] v = g.vtx;
        int o = g.vStart[i];
        Vector3f p = SCRATCH;
        // Walks the cached vertices of this quad, VERTEX_INTS ints each.
        for (int l = g.vCount[i]; l > 0; l--) {
            // The pose is applied at replay time, so the cache does not depend on the pose.
            m.transformPosition(Float.intBitsToFloat(v[o]),
                    Float.intBitsToFloat(v[o + 1]), Float.intBitsToFloat(v[o + 2]), p);
            // Three signed bytes, x in the low byte, as packed by buildVertices.
            int baked = v[o + 7];
            byte nx = (byte) baked;
            byte ny = (byte) (baked >>> 8);
            byte nz = (byte) (baked >>> 16);
            if (nx != 0 || ny != 0 || nz != 0) {
                // Signed bytes scale to about -1..1; 127 becomes 1.0.
                n.set(nx / 127f, ny / 127f, nz / 127f);
                n.mul(nm);
            }
            // Light and overlay are cache slots 6 and 5, passed in the order the 11-argument
            // addVertex expects.
            vc.addVertex(p.x(), p.y(), p.z(), color,
                    Float.intBitsToFloat(v[o + 3]), Float.intBitsToFloat(v[o + 4]),
                    v[o + 5], v[o + 6], n.x(), n.y(), n.z());
            o += VERTEX_INTS;
        }
    }

    /** Describe the first difference for the self-check report. */
    private static String diff(String what, byte[] expected, byte[] actual) {
        // If one array is a prefix of the other, the reported position is the end of the shorter
        // one.
        int n = Math.min(expected.length, actual.length);
        int at = n;
        for (int i = 0; i < n; i++) {
            if (expected[i] != actual[i]) {
                at = i;
                break;
            }
        }
        // Turns the byte index into vertex and byte-in-vertex; with a 32-byte stride, byte 70 is
        // vertex 2, byte 6.
        int stride = DefaultVertexFormat.BLOCK.getVertexSize();
        return what + " differs from Lightworks' drawing: " + actual.length + " bytes vs "
                + expected.length + ", first difference at byte " + at + " (vertex " + at / stride
                + ", byte " + at % stride + ")";
    }

    /**
     * Buffer source handed to Lightworks during capture; it forwards to the real source and wraps
     * each consumer in a Recorder while a program is pending.
     */
    private static final class CaptureSource implements MultiBufferSource {
        MultiBufferSource delegate;

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // The real buffer is fetched first, so the original drawing reaches the screen
            // whatever the capture decides.
            VertexConsumer real = delegate.getBuffer(type);
            // Without a pending program the real consumer is returned unchanged.
            Program g = pendingProgram;
            if (g == null) {
                return real;
            }
            // Keep drawing to the original buffers; the log only gets the calls.
            if (type != RenderType.cutout()) {
                // The program is failed, but recording and forwarding continue.
                g.fail("render type " + type);
            }
            g.addBuffer();
            // The id is this getBuffer's number, which addQuad compares with the newest buffer.
            return new Recorder(real, g, g.buffers - 1);
        }
    }

    /**
     * Forwards everything to the renderer's own buffer and logs the quad calls
     * Lightworks actually performs.
     */
    private static final class Recorder implements VertexConsumer {
        /**
         * Each Recorder is bound to one program and to one getBuffer number.
         */
        private final VertexConsumer d;
        private final Program g;
        private final int id;

        /**
         * Created only by CaptureSource.getBuffer, right after addBuffer.
         */
        Recorder(VertexConsumer delegate, Program program, int id) {
            this.d = delegate;
            this.g = program;
            this.id = id;
        }

        /**
         * Any call other than the logged putBulkData fails the program but is still forwarded.
         */
        private void other() {
            // This path adds unlogged vertices, so the quad log is no longer
            // the whole drawing.
            g.fail("direct vertex write");
        }

        /**
         * Logged before forwarding, with exactly the values the renderer passed.
         */
        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float gr,
                                float bl, float a, int light, int overlay) {
            g.addQuad(id, pose, quad, r, gr, bl, a, light, overlay);
            d.putBulkData(pose, quad, r, gr, bl, a, light, overlay);
        }

        /**
         * The variants with per-vertex brightness or a physical flag are not logged and count as
         * direct writes.
         */
        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] bs, float r,
                                float gr, float bl, float a, int[] ls, int ov, boolean physical) {
            other();
            d.putBulkData(pose, quad, bs, r, gr, bl, a, ls, ov, physical);
        }

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float gr,
                                float bl, float a, int light, int overlay, boolean physical) {
            other();
            d.putBulkData(pose, quad, r, gr, bl, a, light, overlay, physical);
        }

        /**
         * misc and every addVertex and setter below mean vertices built outside the logged quad
         * calls.
         */
        @Override
        public VertexConsumer misc(VertexFormatElement element, int... values) {
            other();
            return d.misc(element, values);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            other();
            return d.addVertex(x, y, z);
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            other();
            d.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        @Override
        public VertexConsumer addVertex(Vector3f pos) {
            other();
            return d.addVertex(pos);
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, Vector3f pos) {
            other();
            return d.addVertex(pose, pos);
        }

        @Override
        public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
            other();
            return d.addVertex(pose, x, y, z);
        }

        @Override
        public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
            other();
            return d.addVertex(pose, x, y, z);
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            other();
            return d.setColor(r, g, b, a);
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            other();
            return d.setColor(r, g, b, a);
        }

        @Override
        public VertexConsumer setColor(int argb) {
            other();
            return d.setColor(argb);
        }

        @Override
        public VertexConsumer setWhiteAlpha(int alpha) {
            other();
            return d.setWhiteAlpha(alpha);
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            other();
            return d.setUv(u, v);
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            other();
            return d.setUv1(u, v);
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            other();
            return d.setUv2(u, v);
        }

        @Override
        public VertexConsumer setLight(int light) {
            other();
            return d.setLight(light);
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            other();
            return d.setOverlay(overlay);
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            other();
            return d.setNormal(nx, ny, nz);
        }

        @Override
        public VertexConsumer setNormal(PoseStack.Pose pose, float nx, float ny, float nz) {
            other();
            return d.setNormal(pose, nx, ny, nz);
        }
    }

    /** Collects exactly the vertices written by one baked quad. */
    private static final class Probe implements VertexConsumer {
        /**
         * Room for 16 vertices of 11 ints: x, y, z, color, u, v, overlay, light, nx, ny, nz.
         */
        static final int MAX = 16;
        static final int STRIDE = 11;
        final int[] out = new int[MAX * STRIDE];
        int n;
        /**
         * Set by a 17th vertex or by any element setter, meaning the output is not plain
         * 11-argument vertices.
         */
        boolean unexpected;

        /**
         * Only the counters are reset; old data in out is overwritten by the next vertices.
         */
        void reset() {
            n = 0;
            unexpected = false;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            // Extra vertices are not stored, only flagged.
            if (n == MAX) {
                unexpected = true;
                return;
            }
            // Floats are stored as raw bits so comparisons are exact.
            int o = n * STRIDE;
            out[o] = Float.floatToRawIntBits(x);
            out[o + 1] = Float.floatToRawIntBits(y);
            out[o + 2] = Float.floatToRawIntBits(z);
            out[o + 3] = color;
            out[o + 4] = Float.floatToRawIntBits(u);
            out[o + 5] = Float.floatToRawIntBits(v);
            out[o + 6] = overlay;
            out[o + 7] = light;
            out[o + 8] = Float.floatToRawIntBits(nx);
            out[o + 9] = Float.floatToRawIntBits(ny);
            out[o + 10] = Float.floatToRawIntBits(nz);
            n++;
        }

        /**
         * Vertices built element by element cannot be compared, so the capture is rejected.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            unexpected = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            unexpected = true;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            unexpected = true;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            unexpected = true;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            unexpected = true;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            unexpected = true;
            return this;
        }
    }

    /**
     * Buffer source for debug checks: every getBuffer returns one shared BufferBuilder, so all
     * render types end up in one byte stream.
     */
    private static final class CheckSource implements MultiBufferSource {
        /**
         * Backing memory is reused for the original and both replays.
         */
        private final ByteBufferBuilder bytes = new ByteBufferBuilder(64 * 1024);
        /**
         * Null between finish and the next begin.
         */
        private BufferBuilder builder;
        /**
         * Set when any render type other than cutout was requested since begin.
         */
        boolean other;

        /**
         * Must be called before getBuffer; a new builder is made each time over the same bytes.
         */
        void begin() {
            builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            other = false;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // The builder is returned anyway, so the draw still completes.
            if (type != RenderType.cutout()) {
                other = true;
            }
            return builder;
        }

        /**
         * Builds and closes any open builder so its bytes are released.
         */
        void discard() {
            if (builder != null) {
                finish();
            }
        }

        /**
         * Builds the mesh, copies its vertex bytes and closes it so the byte buffer can be reused
         * by the next begin.
         */
        byte[] finish() {
            // The builder is used once; the field is cleared so discard does nothing afterwards.
            MeshData data = builder.build();
            builder = null;
            // A builder with no vertices gives no mesh, which counts as an empty array.
            if (data == null) {
                return new byte[0];
            }
            try {
                // duplicate copies the bytes without moving the mesh buffer's own position.
                ByteBuffer vb = data.vertexBuffer().duplicate();
                byte[] out = new byte[vb.remaining()];
                vb.get(out);
                return out;
            } finally {
                // Closed in finally so the bytes are released even if copying throws.
                data.close();
            }
        }
    }
}
