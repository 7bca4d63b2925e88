package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.drawmerge.DrawMerge;
import com.example.createtickcontroller.client.drawmerge.DrawMergeTypes;
import com.example.createtickcontroller.client.irisbatch.CompositeShardsDuck;
import com.example.createtickcontroller.mixin.client.StatueBakeBufferSourceAccessor;
import com.example.createtickcontroller.mixin.client.StatueBakeDataAccessor;
import com.example.createtickcontroller.mixin.client.StatueBakeEntityRendererInvoker;
import com.example.createtickcontroller.mixin.client.StatueBufferBuilderAccessor;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bakes the output of each static deco statue's renderer and draws it from a static buffer
 * afterwards. Correctness rests on
 * <ol>
 *   <li>the key {@link #updateKey} watches: any input change releases and recaptures,
 *       {@link #clearAll()} bumps {@link #generation};</li>
 *   <li>the periodic self-check, which recaptures the statue and compares the vertices
 *       against the baked ones;</li>
 *   <li>the precision check: baked vertices plus the region offset against a capture at the
 *       camera position;</li>
 *   <li>the draw order: queued statues whose screen rect a blended batch may touch are
 *       drawn before that batch (flush on conflict).</li>
 * </ol>
 *
 * <p>On by default; {@code -Dctc.statueBake=false} or the config toggle turn it off. It pauses
 * while a blocking mod, an Iris shader pack, Fabulous graphics, Veil dynamic buffers or a foreign
 * world buffer source is present, and turns itself off for the session on the first exception or
 * foreign shader. {@link #configEnabled} is toggled from the client config thread and read on the
 * render thread.
 */
public final class StatueBake {

    static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    /** Config-screen toggle; written from the config thread, read on the render thread. */
    public static boolean configEnabled = true;

    /**
     * Either property set to false turns the bake off.
     */
    private static final boolean JVM =
            on("ctc.statues") && on("ctc.statueBake");

    /** Second opt-in for the Iris-under-batching path. */
    public static boolean irisConfig = true;

    private static final boolean JVM_IRIS = on("ctc.statueBakeIris");

    static final String IRIS_SOURCE = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource";

    /** Last refresh saw Iris batching without a pack and the cooperative replay is on. */
    static boolean irisSource;

    private static final String BLOCKING_MOD = detectBlockingMod();

    private static boolean on(String key) {
        // Only the literal "false" (any case) turns a key off; an absent or other value keeps it
        // on.
        return !"false".equalsIgnoreCase(System.getProperty(key, "true"));
    }

    /** Mods known to intercept the statue render path and the buffer flow underneath. */
    private static String detectBlockingMod() {
        try {
            ModList list = ModList.get();
            for (String id : new String[] {
                    "entity_model_features", "entity_texture_features", "figura" }) {
                // A null mod list, or any exception from it, means nothing blocks.
                if (list != null && list.isLoaded(id)) return id;
            }
        } catch (Throwable t) {
            // No mod list: nothing blocks.
        }
        return null;
    }

    static void warn(String msg) {
        // The 30-line cap is shared by warn and info; reset() re-arms it.
        if (warnLines < 30) {
            warnLines++;
            LOGGER.warn("[CTC] Straw Statues bake: {}", msg);
        }
    }

    static void info(String msg) {
        if (warnLines < 30) {
            warnLines++;
            LOGGER.info("[CTC] {}", msg);
        }
    }

    /**
     * DEBUG, off unless {@code ctc.statueBake.debugCameraOrigin}: run the bake with a volatile
     * origin (the camera position, recaptured on every camera move) INSTEAD of the stable
     * 64-block region origin. No production use: the region origin is the design.
     */
    private static final boolean DEBUG_CAMERA_ORIGIN =
            Boolean.getBoolean("ctc.statueBake.debugCameraOrigin");

    private static double dbgX = Double.NaN, dbgY, dbgZ;

    // ---- per frame, filled by beginLoop ----
    private static String pauseReason = "not started";
    private static Object lastLevel;
    private static int capturesThisFrame;
    private static int verifiesThisFrame;

    /** DEBUG: bind vanilla's own shader instead of the bake copy. */
    private static final boolean DEBUG_VANILLA_SHADER =
            DEBUG_CAMERA_ORIGIN && Boolean.getBoolean("ctc.statueBake.debugVanillaShader");

    /** Session disable after a fault, with the reason (statues-console status line). */
    static String disabledReason;

    /**
     * DEBUG: {@code -Dctc.statueBake.debugHide=<substring>} skips rendering of the statues whose
     * bake reason contains the substring.
     */
    private static final String DEBUG_HIDE = System.getProperty("ctc.statueBake.debugHide");

    /** True while a capture renders a statue: hooks let that one render through. */
    public static boolean capturing;

    /** Reset before each capture; set by the capture's event hook. */
    public static boolean eventHookSeen;

    /** Reset before each capture; set by the capture's nameplate hook. */
    public static boolean nameHookSeen;

    private static StatueBakeCapture capture;
    private static boolean inLoop;

    static int frame;

    private static double camX, camY, camZ;
    private static MultiBufferSource.BufferSource mainSource;

    /** Part of every statue key; bumped to invalidate all keys at once. */
    private static long generation = 1;

    /**
     * Confirmed this frame and installed at the end of the loop.
     */
    private static final List<StatueBakeEntry> CONFIRMED = new ArrayList<>();
    /**
     * Installed statues; entries with other states are dropped at the next eviction.
     */
    private static final List<StatueBakeEntry> BAKED = new ArrayList<>();

    // ---- draw order: confirmed-order flush, late join, segmentation, injection ----

    /** Set once the entity loop began this frame; frameEnd does the late draws while it is set. */
    public static boolean watch;

    /** Something is queued. */
    public static boolean watchPending;

    /** A getBuffer call for the virtual segment's own type is in progress. */
    public static boolean joinPending;

    /** The segment the not-yet-drawn batch joins; drawn at the next mismatch, foreign use or
        frameEnd. */
    private static StatueBakeEntry.Seg virtual;

    /** The queue: statues whose draw is deferred until a conflict or the end of the loop. */
    private static final List<StatueBakeEntry> PENDING = new ArrayList<>();

    /** Bumped whenever the queue is cleared: stale queue marks expire. */
    private static int pendingEpoch;
    /**
     * Selection tag: every slot, bucket and type carrying the current value is drawn by one
     * drawSelected pass.
     */
    private static int serial;
    private static final Matrix4f MV = new Matrix4f();
    private static final Matrix4f PROJ = new Matrix4f();

    /** Screen-space (NDC) margins for the conflict rects. */
    private static float marginX, marginY;

    /** Translucency per render type, by identity. */
    private static final IdentityHashMap<RenderType, Boolean> BLENDED =
            new IdentityHashMap<>();
    /**
     * Scratch rect {minX, minY, maxX, maxY, near, far} in NDC and depth; render thread only.
     */
    private static final float[] XR = new float[6];

    /** Debug kill-switch for drawing unsafe translucent statues in place. */
    private static final boolean DEBUG_NO_IN_PLACE =
            Boolean.getBoolean("ctc.statueBake.debugNoInPlace")
                    || "false".equalsIgnoreCase(System.getProperty("ctc.statueBake.inPlace", "true"));

    // ---- counters/timers shown in the status block ----
    static long statInPlaceSegDraws, statJoinLive, statJoinAppend;
    static long statConflictTests, statConflictFlushes, statFlushedStatues;
    static long statBlendedBatches, statLate;
    static long statInPlaceFrames, statInjected, statInjectFails, statJoinFirst;
    static long statKeptTypes, statMaskDrops, statMaskInvalidations, statRelaxed;

    /** Debug kill-switch for joining a statue's first segment into the live gameplay batch. */
    public static boolean DEBUG_NO_JOIN =
            "false".equalsIgnoreCase(System.getProperty("ctc.statueBake.joinFirst", "true"));
    private static int clearLogs;

    /** Debug kill-switch for deferring the safe segments of in-place statues. */
    public static boolean DEBUG_NO_DEFER =
            "false".equalsIgnoreCase(System.getProperty("ctc.statueBake.defer", "true"));

    /** Debug kill-switch for copying unsafe fixed-buffer segments into the gameplay buffer. */
    public static boolean DEBUG_NO_INJECT =
            "false".equalsIgnoreCase(System.getProperty("ctc.statueBake.inject", "true"));

    /** In-place work seen last frame (debug/status). */
    static int lastInPlace;
    static int inPlaceThisFrame;

    /** Frame totals for the status block, taken over in {@link #frameEnd()}. */
    static int drawsThisFrame, lastDraws;
    static int typesThisFrame, lastTypes;
    private static long ranges0;
    static long drawnRanges;

    /** CPU timers (nanoseconds) for the status block. */
    static long nsInPlace;
    static long nsConflict;
    static long nsEnd;
    static long nsFixed;
    static long nsSetup;
    static long nsFrames;

    // ---- capture budget, entry points and limits ----
    private static final int CAPTURE_BUDGET = 12;
    private static final int VERIFY_BUDGET = 2;

    /**
     * Timings: 0.4 s before confirming, self-checks 3 to 7 s apart, eviction after 30 s unseen,
     * retry after 60 s, unstable back-off from 5 s.
     */
    private static final long CONFIRM_NANOS = 400_000_000L;
    private static final long VERIFY_MIN_NANOS = 3_000_000_000L;
    private static final long VERIFY_SPREAD_NANOS = 4_000_000_000L;
    private static final long EVICT_NANOS = 30_000_000_000L;
    private static final long RETRY_NANOS = 60_000_000_000L;
    private static final long UNSTABLE_BASE_NANOS = 5_000_000_000L;
    /**
     * 128 MiB of baked capture data on the CPU.
     */
    private static final long MAX_BYTES = 128L * 1024 * 1024;
    private static final int MAX_MISMATCHES = 50;

    /** Precision gate: worst per-vertex error of the baked position vs a camera-relative
        capture, in blocks. A position difference above this disables the bake for the
        session. */
    private static final double PRECISION_LIMIT = 1.0 / 1000.0;

    // ---- signature inputs (refreshed by updateKey, compared only there) ----
    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();
    private static final EquipmentSlot[] NO_SLOTS = new EquipmentSlot[0];

    // ---- counters ----
    static long statCaptures, statBakes, statKeyChanges, statVerifies, statMismatches;
    static long statUnstable, statPrecisionChecks, statNonPositionDiffs;
    static long posExact, posTotal;
    static double maxPosError;
    static long statRejects, statMultiSeg;
    static int lastVisible, lastRanges;
    private static int visibleThisFrame;
    /** Bytes of baked capture data held on the CPU. */
    static long cpuBytes;

    static final Map<String, Integer> REJECTS = new HashMap<>();
    private static int warnLines;

    // ---- rates ----
    private static long rateStart, rateCaptures;
    private static long rateKeyChanges;
    static double capturesPerSec, keyChangesPerSec;

    private StatueBake() {}

    /** Sweep counter handed to {@link StatueBakeAlpha#sweep}. */
    private static int sweeps;

    private static void sweepMasks() {
        // A null or empty result means no texture changed.
        Set<ResourceLocation> dirty = StatueBakeAlpha.sweep(++sweeps);
        if (dirty == null || dirty.isEmpty()) return;
        StatueReplay.masksDirty(dirty);
        for (StatueBakeEntry be : BAKED) {
            StatueBakeCapture.Result r = be.baked;
            // Only installed statues hold slots referring to textures.
            if (be.state != StatueBakeEntry.BAKED || r == null) continue; // only baked statues
            for (int i = 0; i < r.n; i++) {
                if (r.infos[i] == null || r.infos[i].texture == null) continue;
                if (dirty.contains(r.infos[i].texture)) {
                    // this statue uses a changed texture: recapture it
                    unbake(be);
                    // Reason cleared so the status does not show a stale refusal.
                    be.reason = null;
                    statMaskInvalidations++;
                    break;
                }
            }
        }
    }

    // ---- frame hooks ----

    public static void beginLoop(Camera camera) {
        sweepMasks();
        StatueReplay.beginFrame(camera);
        // Still set from last frame means endLoop never ran in between.
        if (inLoop) {
            // The previous frame's loop never reached endLoop.
            inLoop = false;
            disable("the end of the entity loop was not reached (hook missing?)");
        }
        if (!configEnabled || !JVM || disabledReason != null) {
            pauseReason = !JVM ? "off (-D)" : disabledReason != null ? "off: " + disabledReason : "off (config)";
            // Turned off: what is held is released, once, while anything is baked or pooled.
            if (!BAKED.isEmpty() || StatueBakeCapture.poolSize() > 0) clearAll();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Level change: everything baked for the old level is dropped.
        if (mc.level != lastLevel) {
            // New level: nothing baked for the old one stays.
            clearAll();
            lastLevel = mc.level;
        }
        pauseReason = pauseReason(mc);
        if (pauseReason != null) return;

        Vec3 p = camera.getPosition();
        camX = p.x;
        camY = p.y;
        camZ = p.z;
        // Debug origin only: every camera move clears everything.
        if (DEBUG_CAMERA_ORIGIN && (camX != dbgX || camY != dbgY || camZ != dbgZ)) {
            // Debug origin follows the camera: every camera move recaptures everything.
            dbgX = camX;
            dbgY = camY;
            dbgZ = camZ;
            clearAll();
        }
        mainSource = mc.renderBuffers().bufferSource();

        frame++;
        verifiesThisFrame = 0;
        capturesThisFrame = 0;
        visibleThisFrame = 0;
        inPlaceThisFrame = 0;
        typesThisFrame = 0;
        drawsThisFrame = 0;
        ranges0 = drawnRanges;
        // Snapshot of the matrices at loop start. rectOfCam projects with these for the whole
        // frame.
        MV.set(RenderSystem.getModelViewMatrix());
        PROJ.set(RenderSystem.getProjectionMatrix());
        Window w = mc.getWindow();
        // NDC spans 2 units across the window, so 4 / width is 2 pixels. Example: a width of 1920
        // gives about 0.00208. max(1, ...) keeps a zero-size window from dividing by zero.
        marginX = 4f / Math.max(1, w.getWidth());
        marginY = 4f / Math.max(1, w.getHeight());
        // Per-frame queue state. Bumping the epoch makes last frame's queuedMark values stale.
        PENDING.clear();
        pendingEpoch++;
        virtual = null;
        joinPending = false;
        watchPending = false;
        watch = true;
        inLoop = true;
    }

    /** Why the bake sits out this frame, or {@code null}; also refreshes {@link #irisSource}. */
    private static String pauseReason(Minecraft mc) {
        irisSource = false;
        if (BLOCKING_MOD != null) return "paused (" + BLOCKING_MOD + " installed)";
        if (!RenderSystem.isOnRenderThread()) return "paused (thread)";
        if (IrisShadowCompat.isShaderPackInUse()) return "paused (Iris shader pack)";
        if (Minecraft.useShaderTransparency()) return "paused (Fabulous graphics)";
        if (StatueBakeTypes.anyVeilType && DrawMergeTypes.bakeVeilDynamicOn()) return "paused (Veil dynamic buffers)";
        // Only the exact vanilla class passes. A subclass or wrapper pauses the bake, apart from
        // the one Iris source allowed below.
        Class<?> sc = mc.renderBuffers().bufferSource().getClass();
        if (sc != MultiBufferSource.BufferSource.class) {
            // The Iris batching source is accepted only with both the config and the JVM opt-in
            // set and replay support reported.
            if (!IRIS_SOURCE.equals(sc.getName()) || !irisConfig || !JVM_IRIS || !StatueReplay.irisSupported())
                return "paused (world buffer source " + sc.getSimpleName() + ")";
            irisSource = true;
        }
        return null;
    }

    /**
     * End of the entity loop: installs confirmed captures, evicts stale ones now and then and
     * draws the queued statues.
     */
    public static void endLoop() {
        StatueReplay.endFrame();
        // Nothing to finish when the loop was not entered, for example while paused.
        if (!inLoop) return;
        inLoop = false;
        try {
            long now = System.nanoTime();
            // Confirmed captures are installed here, after the loop, not during a statue's render.
            finalizeConfirmed(now);
            // Eviction runs only on every 64th frame.
            if ((frame & 63) == 0) evict(now);
            draw();
            for (StatueBakeTypes.Info ti : StatueBakeTypes.all())
                for (StatueBakeBucket b : ti.buckets) b.ensureBuilt();
            rates(now);
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: draw failed, feature off", t);
            disable("exception " + t);
        }
    }

    /** End of the frame: late draws of what is still open, then the frame state is dropped. */
    public static void frameEnd() {
        StatueReplay.endFrame();
        if (inLoop) {
            // endLoop was never reached this frame.
            inLoop = false;
            disable("the end of the entity loop was not reached (hook missing?)");
        }
        if (watch) {
            try {
                if (virtual != null) {
                    // A segment still open at frame end is drawn now.
                    statLate++;
                    drawVirtual();
                }
                for (StatueBakeTypes.Info ti : StatueBakeTypes.all())
                    if (ti.visFrame == frame) drawFixed(ti, true);
            } catch (Throwable t) {
                LOGGER.error("[CTC] Straw Statues bake: late draw failed, feature off", t);
                disable("exception " + t);
            }
            watch = false;
            watchPending = false;
            joinPending = false;
            virtual = null;
            PENDING.clear();
            pendingEpoch++;
        }
        lastInPlace = inPlaceThisFrame;
        // Last-frame totals are taken over only while the bake is active, so the status keeps the
        // last active frame.
        if (configEnabled && disabledReason == null && pauseReason == null) {
            lastDraws = drawsThisFrame;
            lastTypes = typesThisFrame;
            lastRanges = (int) (drawnRanges - ranges0);
        }
    }

    public static void onShadersReloaded() {
        clearAll();
        StatueReplay.onShadersReloaded();
    }

    /**
     * The relaxed setting changed: with nothing baked or confirmed the key generation is bumped,
     * otherwise everything is cleared.
     */
    static void relaxedChanged() {
        // With nothing held, a generation bump alone invalidates every key without a full clear.
        if (BAKED.isEmpty() && CONFIRMED.isEmpty()) generation++;
        else clearAll();
    }

    /** True while the bake is paused (as opposed to off). */
    static boolean paused() {
        // Distinguishes pauses from "off" reasons by their prefix.
        return pauseReason != null && pauseReason.startsWith("paused");
    }

    static boolean owns(Object statue) {
        if (!inLoop) return false;
        // No entry yet, or any state but rejected (5), counts as owned; outside the loop nothing
        // is.
        return !(StatueState.of(statue).bake instanceof StatueBakeEntry be)
                || be.state != StatueBakeEntry.REJECTED; // not rejected
    }

    public static void releaseLevel() {
        // BAKED is emptied first, so clearAll neither logs nor resets these entries.
        BAKED.clear();
        clearAll();
        lastLevel = null;
        StatueReplay.releaseLevel();
    }

    // ---- hooks ----

    /**
     * Capture mode: the main source's buffers are replaced by the capture's. Outside a capture
     * the replay decides.
     */
    public static VertexConsumer redirect(Object source, RenderType type) {
        StatueBakeCapture c = capture;
        // During a capture the main source's buffers go to the capture. Other sources get null
        // back.
        if (c != null && source == mainSource) return c.getBuffer(type);
        if (c == null) return StatueReplay.redirect(source, type);
        return null;
    }

    /** @return {@code true} = the statue was drawn by the bake; the caller skips its render. */
    public static boolean onRender(
            Object rendererObj, Object statueObj, float yaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int light) {
        // DEBUG draw-skip (see DEBUG_HIDE).
        if (DEBUG_HIDE != null && !capturing
                && StatueState.of(statueObj).bake instanceof StatueBakeEntry h
                && h.reason != null && h.reason.contains(DEBUG_HIDE))
            return true;
        // Only statues rendered into the world buffer source inside the entity loop take the
        // bake path; captures themselves pass through.
        if (capturing || !inLoop || buffer != mainSource
                && !(irisSource && StatueReplay.isWorldWrapper(buffer, mainSource)))
            return false;
        try {
            return onRender0(rendererObj, statueObj, yaw, partialTick, poseStack, buffer, light);
        } catch (Throwable t) {
            capturing = false;
            capture = null;
            LOGGER.error("[CTC] Straw Statues bake: statue render failed, feature off", t);
            disable("exception " + t);
            return false;
        }
    }

    private static boolean onRender0(
            Object rendererObj, Object statueObj, float yaw, float pt,
            PoseStack ps, MultiBufferSource buffer, int light) {
        if (!(rendererObj instanceof EntityRenderer r) || !(statueObj instanceof Entity e)) return false;
        if (!DecoEntities.hasState(e)) return false;
        if (!DecoEntities.isStatic(e)) return false;
        Vec3 off = r.getRenderOffset(e, pt);
        // Only a pose that is exactly the translation to the statue can be replayed.
        Matrix4f m = ps.last().pose();
        // Cast to float because the pose translation is stored as float. Exact equality is needed
        // for the replayed offset to match.
        if (!isTranslation(m, (float) (e.getX() - camX + off.x),
                (float) (e.getY() - camY + off.y), (float) (e.getZ() - camZ + off.z))) return false;

        StatueState st = StatueState.of(e);
        StatueBakeEntry be = st.bake instanceof StatueBakeEntry b ? b : null;
        if (be == null) {
            be = new StatueBakeEntry();
            be.entity = e;
            st.bake = be;
        }
        long now = System.nanoTime();

        Object tex = r.getTextureLocation(e);
        // A non-short-circuit | so both checks always run and both stored keys stay current, even
        // when the first already reports a change.
        if (updateKey(be, e, r, tex, light) | DecoEntities.extraKeyChanged(e, true)) keyChanged(be, now);
        be.lastSeen = now;

        // States: 0 fresh, 1 captured once, 2 confirmed and waiting for endLoop, 3 baked, 4
        // unstable, 5 rejected.
        switch (be.state) {
            case StatueBakeEntry.FRESH -> { // fresh: first capture
                // At most 12 captures per frame, and none once 128 MiB of baked data is held on
                // the CPU.
                if (capturesThisFrame >= CAPTURE_BUDGET || cpuBytes > MAX_BYTES) return false;
                capturesThisFrame++;
                setOrigin(be, e);
                StatueBakeCapture.Result c = capture(r, e, yaw, pt, light, be.ox, be.oy, be.oz);
                if (c.fail != null) {
                    reject(be, c.fail, now);
                    return false;
                }
                be.first = c;
                be.firstAt = now;
                be.state = StatueBakeEntry.PENDING;
                return false;
            }
            case StatueBakeEntry.PENDING -> { // captured once: confirm with a second capture
                // The confirming capture waits at least 0.4 s after the first.
                if (now - be.firstAt < CONFIRM_NANOS || capturesThisFrame >= CAPTURE_BUDGET) return false;
                capturesThisFrame++;
                StatueBakeCapture.Result c = capture(r, e, yaw, pt, light, be.ox, be.oy, be.oz);
                if (c.fail != null) {
                    reject(be, c.fail, now);
                    return false;
                }
                if (!c.sameAs(be.first)) {
                    unstable(be, now, "changes over time");
                    return false;
                }
                be.first = null;
                be.baked = c;
                be.state = StatueBakeEntry.CONFIRMED;
                // Installed at endLoop; until then the statue renders normally.
                CONFIRMED.add(be);
                return false;
            }
            case StatueBakeEntry.BAKED -> { // baked
                // At most two self-checks per frame. A failed check falls back to the normal
                // render this frame.
                if (now >= be.verifyAt && verifiesThisFrame < VERIFY_BUDGET) {
                    verifiesThisFrame++;
                    if (!verify(be, r, e, yaw, pt, light, now)) return false;
                }
                return drawBaked(be, r, e, pt, ps, buffer, light);
            }
            case StatueBakeEntry.VOLATILE, StatueBakeEntry.REJECTED -> { // unstable or rejected: wait for the retry time
                // Once the retry time has passed the statue starts over with a fresh capture.
                if (now >= be.until) be.state = StatueBakeEntry.FRESH;
                return false;
            }
            default -> { return false; }
        }
    }

    /** True when {@code m} is exactly the translation {@code (tx, ty, tz)}. */
    static boolean isTranslation(Matrix4f m, float tx, float ty, float tz) {
        return m.m00() == 1 && m.m01() == 0 && m.m02() == 0 && m.m03() == 0
                && m.m10() == 0 && m.m11() == 1 && m.m12() == 0 && m.m13() == 0
                && m.m20() == 0 && m.m21() == 0 && m.m22() == 1 && m.m23() == 0
                && m.m30() == tx && m.m31() == ty && m.m32() == tz && m.m33() == 1;
    }

    private static void setOrigin(StatueBakeEntry be, Entity e) {
        if (DEBUG_CAMERA_ORIGIN) {
            // Unique per camera position so region change and camera move invalidate together.
            be.region = Double.doubleToRawLongBits(camX)
                    ^ (Double.doubleToRawLongBits(camY) * 31L)
                    ^ (Double.doubleToRawLongBits(camZ) * 961L);
            be.ox = camX;
            be.oy = camY;
            be.oz = camZ;
            return;
        }
        // 64-block regions packed into one key.
        long rx = Math.floorDiv((long) Math.floor(e.getX()), 64L);
        long ry = Math.floorDiv((long) Math.floor(e.getY()), 64L);
        long rz = Math.floorDiv((long) Math.floor(e.getZ()), 64L);
        // Packs 21 bits of x, 18 of y and 21 of z into one 60-bit key. Example: x = 130 gives rx =
        // 2 and origin 128; x = -1 gives rx = -1 and origin -64, because floorDiv rounds toward
        // negative infinity. Regions whose x or z index differs by a multiple of 2^21 (2^18 for y)
        // get the same key.
        be.region = (rx & 0x1FFFFF) | ((ry & 0x3FFFF) << 21) | ((rz & 0x1FFFFF) << 39);
        be.ox = rx * 64.0;
        be.oy = ry * 64.0;
        be.oz = rz * 64.0;
    }

    /** @return {@code true} when any watched value changed since the stored keys. */
    private static boolean updateKey(
            StatueBakeEntry be, Entity e, Object renderer, Object tex, int light) {
        SynchedEntityData.DataItem<?>[] items = ((StatueBakeDataAccessor) e.getEntityData()).createTickController$bakeItems();
        LivingEntity living = e instanceof LivingEntity le ? le : null;
        // One slot per synced data item, one per equipment slot for living entities, and three for
        // texture, renderer and level, in that order.
        int n = items.length + (living != null ? SLOTS.length : 0) + 3;
        boolean changed = false;
        // The reference array only grows; refN records how many entries are in use. A change in
        // that count alone also counts as a key change.
        if (be.refs.length < n) {
            be.refs = new Object[n];
            changed = true;
        }
        if (be.refN != n) { be.refN = n; changed = true; }
        Object[] r = be.refs;
        int i = 0;
        for (SynchedEntityData.DataItem<?> it : items) {
            Object v = it == null ? null : it.getValue();
            if (r[i] != v) { r[i] = v; changed = true; }
            i++;
        }
        for (EquipmentSlot slot : living != null ? SLOTS : NO_SLOTS) {
            Object v = living.getItemBySlot(slot);
            if (r[i] != v) { r[i] = v; changed = true; }
            i++;
        }
        // Texture, renderer and level are compared by identity.
        Object lvl = e.level();
        if (r[i] != tex) { r[i] = tex; changed = true; }
        if (r[i + 1] != renderer) { r[i + 1] = renderer; changed = true; }
        if (r[i + 2] != lvl) { r[i + 2] = lvl; changed = true; }
        long[] p = be.prims;
        // Positions and rotations are compared by raw bits, so -0.0 vs 0.0 or a NaN payload counts
        // as a change. Including generation means one bump invalidates every key.
        long[] cur = {
                Double.doubleToRawLongBits(e.getX()), Double.doubleToRawLongBits(e.getY()),
                Double.doubleToRawLongBits(e.getZ()),
                Float.floatToRawIntBits(e.getYRot()), Float.floatToRawIntBits(e.getXRot()),
                living != null ? Float.floatToRawIntBits(living.yBodyRot) : 0,
                living != null ? Float.floatToRawIntBits(living.yHeadRot) : 0,
                light, generation };
        for (int k = 0; k < cur.length; k++) {
            if (p[k] != cur[k]) { p[k] = cur[k]; changed = true; }
        }
        if (be.primN != cur.length) { be.primN = cur.length; changed = true; }
        return changed;
    }

    private static void keyChanged(StatueBakeEntry be, long now) {
        // Only a baked statue holds bucket slots that must be given back.
        if (be.state == StatueBakeEntry.BAKED) unbake(be);
        // Changes on fresh or unstable statues are not counted as recaptures.
        if (be.state != StatueBakeEntry.FRESH && be.state != StatueBakeEntry.VOLATILE) statKeyChanges++;
        be.first = null;
        be.baked = null;
        // An unstable statue keeps its back-off even across input changes.
        if (be.state == StatueBakeEntry.VOLATILE && now < be.until) return;
        be.reason = null;
        // The key changed before the confirming capture was even allowed, so inputs move faster
        // than 0.4 s.
        if (be.state == StatueBakeEntry.PENDING && now - be.firstAt < CONFIRM_NANOS) {
            // inputs do not even stay still long enough to capture twice: back off directly
            unstable(be, now, "inputs change constantly");
            return;
        }
        be.state = StatueBakeEntry.FRESH;
    }

    private static void reject(StatueBakeEntry be, String why, long now) {
        be.state = StatueBakeEntry.REJECTED;
        be.reason = why;
        be.until = now + RETRY_NANOS;
        be.first = null;
        be.baked = null;
        statRejects++;
        // At most 64 distinct reasons are kept; reasons already present keep counting.
        if (REJECTS.size() < 64 || REJECTS.containsKey(why)) REJECTS.merge(why, 1, Integer::sum);
    }

    private static void unstable(StatueBakeEntry be, long now, String why) {
        be.state = StatueBakeEntry.VOLATILE;
        be.reason = why;
        be.unstableCount = Math.min(be.unstableCount + 1, 5);
        // Back-off doubles per unstable event and is capped after five: 5, 10, 20, 40, then 80 s.
        be.until = now + (UNSTABLE_BASE_NANOS << (be.unstableCount - 1));
        be.first = null;
        be.baked = null;
        statUnstable++;
        REJECTS.merge("unstable: " + why, 1, Integer::sum);
    }

    private static StatueBakeCapture.Result capture(
            EntityRenderer r, Entity e, float yaw, float pt, int light,
            double ox, double oy, double oz) {
        statCaptures++;
        rateCaptures++;
        StatueBakeCapture src = new StatueBakeCapture();
        PoseStack p = new PoseStack();
        Vec3 off = r.getRenderOffset(e, pt);
        p.translate(e.getX() - ox + off.x, e.getY() - oy + off.y, e.getZ() - oz + off.z);
        // Both hooks must report during this capture for hooksSeen to pass.
        nameHookSeen = false;
        eventHookSeen = false;
        capture = src;
        capturing = true;
        try {
            r.render(e, yaw, pt, p, src, light);
        } catch (Throwable t) {
            // A throwing render refuses the statue.
            src.fail = "render " + t.getClass().getSimpleName();
        } finally {
            capturing = false;
            capture = null;
        }
        StatueBakeCapture.Result res = src.finish();
        // A statue whose capture hooks did not report cannot be watched: refuse it rather than
        // bake something nobody can invalidate.
        if (res.fail == null && !DecoEntities.hooksSeen(e)) res.fail = "capture hooks missing";
        // A capture with no vertices has nothing to replay.
        if (res.fail == null && res.n == 0) res.fail = "nothing drawn";
        return res;
    }

    /**
     * Replay of a baked statue: joins, draws in place or queues its segments, then renders the
     * nameplate and the compat overlays live.
     */
    private static boolean drawBaked(
            StatueBakeEntry be, EntityRenderer r, Entity e, float pt,
            PoseStack ps, MultiBufferSource buffer, int light) {
        StatueBakeBufferSourceAccessor src = (StatueBakeBufferSourceAccessor) mainSource;
        // The first shared segment may join the live gameplay batch of the same type (not
        // under Iris batching).
        int joinSeg = -1;
        // No first-segment join under Iris batching.
        RenderType t0 = be.firstShared >= 0 && !irisSource
                ? be.segs[be.firstShared].info.type : null;
        if (t0 != null) {
            // The open segment already has this type: joining it again is not handled, so the
            // statue renders normally.
            if (virtual != null && virtual.info.type == t0) {
                // An open segment of the same type: the statue renders live this frame.
                statJoinLive++;
                return false;
            }
            if (t0.equals(src.createTickController$bakeLastShared())) {
                if (DEBUG_NO_JOIN) {
                    statJoinLive++;
                    return false;
                }
                // Join only when the main source's last shared batch has the same type.
                joinSeg = be.firstShared;   // borrows a live gameplay buffer
            }
        }
        // A true result from pre() means the statue is fully handled and nothing baked is drawn.
        if (DecoEntities.pre(e, r, pt, ps, buffer, light)) return true;

        if (irisSource && be.segs != null)
            for (StatueBakeEntry.Seg g : be.segs) buffer.getBuffer(g.info.type);

        if (t0 != null) {
            // pre() may have switched the last shared batch: revalidate the join.
            if (joinSeg >= 0 && (virtual != null
                    || !t0.equals(src.createTickController$bakeLastShared())))
                joinSeg = -1;
            if (joinSeg >= 0) {
                StatueBakeEntry.Seg g = be.segs[joinSeg];
                VertexConsumer vc = mainSource.getBuffer(t0);
                if (!(vc instanceof BufferBuilder bb) || !g.slot.live || !append(g, bb)) {
                    // the append failed: draw the segment on its own, late
                    statLate++;
                    drawInPlace(g);
                } else {
                    statJoinFirst++;
                    // More shared segments follow: this batch is ended so they draw after it.
                    if (be.lastShared != be.firstShared) endBatchAsGetBuffer(t0);
                }
            } else {
                // close the open segment and the last shared batch before this statue's draws
                drawVirtual();
                RenderType ls = src.createTickController$bakeLastShared();
                if (ls != null) endBatchAsGetBuffer(ls);
            }
        }

        if (be.inPlace) {
            inPlaceThisFrame++;
            for (int k = 0; k < be.segs.length; k++) {
                if (k == joinSeg) continue;
                StatueBakeEntry.Seg g = be.segs[k];
                if (g.fixed) {
                    if (!g.slot.inject) markFixed(g.slot);
                    else injectFixed(g);
                } else if (g.slot.defer) {
                    g.slot.visFrame = frame;
                    // queuedMark equal to pendingEpoch means already queued this epoch.
                    if (be.queuedMark != pendingEpoch) queue(be); // queue the statue once
                } else if (k == be.lastShared) {
                    // The last shared segment stays open so a later gameplay use of the same
                    // type can join it.
                    if (be.queuedMark == pendingEpoch) flushOwn(be); // earlier segments first
                    // Replaces any previous open segment; drawVirtual above already closed it when
                    // this statue started.
                    virtual = g;
                } else {
                    if (be.queuedMark == pendingEpoch) flushOwn(be); // order across types
                    drawInPlace(g);
                }
            }
        } else {
            // Fixed slots are drawn with their type's batch end; the rest is queued.
            boolean any = false;
            // The joined slot is already in the gameplay buffer and must not be queued too.
            StatueBakeBucket.Slot joined = joinSeg >= 0 ? be.segs[joinSeg].slot : null;
            for (StatueBakeBucket.Slot s : be.slots) {
                if (s.fixed) markFixed(s);
                else if (s != joined) { s.visFrame = frame; any = true; }
            }
            if (any) queue(be);
        }

        // Nameplate and compat overlays still render live.
        visibleThisFrame++;
        // The nameplate goes through the regular event so other listeners can change or suppress
        // it.
        RenderNameTagEvent ev = new RenderNameTagEvent(e, e.getDisplayName(), r, ps, buffer, light, pt);
        NeoForge.EVENT_BUS.post(ev);
        StatueBakeEntityRendererInvoker inv = (StatueBakeEntityRendererInvoker) r;
        if (ev.canRender().isTrue() || (ev.canRender().isDefault() && inv.createTickController$bakeShouldShowName(e))) {
            inv.createTickController$bakeRenderNameTag(e, ev.getContent(), ps, buffer, light, pt);
        }
        DecoEntities.post(e, r, pt, ps, buffer, light);
        return true;
    }

    /**
     * Copies a fixed-buffer segment into the live gameplay buffer of its type. When the append
     * fails the slot falls back to the fixed-buffer draw.
     */
    private static void injectFixed(StatueBakeEntry.Seg g) {
        long t0 = System.nanoTime();
        try {
            // A dead slot is skipped without falling back.
            if (!g.slot.live) return;
            VertexConsumer vc = mainSource.getBuffer(g.info.type);
            if (vc instanceof BufferBuilder bb && append(g, bb)) {
                statInjected++;
                return;
            }
            statInjectFails++;
            // Failed copy: the slot is drawn after its type's batch end.
            markFixed(g.slot);
        } finally {
            nsInPlace += System.nanoTime() - t0;
        }
    }

    /** Join the queue in frame order; records the screen rect that must stay conflict-free. */
    private static void queue(StatueBakeEntry be) {
        if (be.pendingFrame != frame) {
            be.pendingFrame = frame;
            // Any slot's bucket has the statue's origin, because every bucket is chosen by the
            // statue's own region. The rect is computed once per frame even when the statue is
            // queued again.
            rectOf(be.box, be.slots[0].bucket, be.rect);
        }
        PENDING.add(be);
        be.queuedMark = pendingEpoch;
        watchPending = true;
    }

    /** Ends a batch with DrawMerge's record flag set. */
    private static void endBatchAsGetBuffer(RenderType t) {
        // Restores the previous flag even if endBatch throws.
        boolean rc = DrawMerge.recordCall;
        DrawMerge.recordCall = true;
        try {
            mainSource.endBatch(t);
        } finally {
            DrawMerge.recordCall = rc;
        }
    }

    private static void flushOwn(StatueBakeEntry be) {
        long t0 = System.nanoTime();
        try {
            // Swap-removal changes the order of the queue. lastIndexOf finds the statue's most
            // recent queue entry.
            int i = PENDING.lastIndexOf(be);
            if (i < 0) return;
            // Replaces the removed entry with the last one, then drops the tail.
            PENDING.set(i, PENDING.get(PENDING.size() - 1));
            PENDING.remove(PENDING.size() - 1);
            // -1 never equals pendingEpoch, so the statue can be queued again this epoch.
            be.queuedMark = -1;
            int sv = ++serial;
            selectPending(be, sv);
            drawsThisFrame += drawSelected(sv, null);
            watchPending = !PENDING.isEmpty();
        } finally {
            nsInPlace += System.nanoTime() - t0;
        }
    }

    private static void markFixed(StatueBakeBucket.Slot s) {
        // Mark the slot, its bucket and its type as wanted this frame.
        s.visFrame = frame;
        s.bucket.visFrame = frame;
        s.bucket.info.visFrame = frame;
    }

    /** Ends the virtual segment right away (mismatch, conflict partner, foreign use). */
    private static void drawVirtual() {
        StatueBakeEntry.Seg v = virtual;
        if (v == null) return;
        virtual = null;
        drawInPlace(v);
    }

    /** Draws one segment on its own, in gameplay-batch order. */
    private static void drawInPlace(StatueBakeEntry.Seg g) {
        long t0 = System.nanoTime();
        try {
            drawInPlace0(g);
        } finally {
            nsInPlace += System.nanoTime() - t0;
        }
    }

    private static void drawInPlace0(StatueBakeEntry.Seg g) {
        StatueBakeBucket b = g.slot.bucket;
        if (!g.slot.live) return;
        // Only unsafe translucency needs this check, and only while statues are queued.
        if (g.unsafeBox != null && !PENDING.isEmpty()) {
            // Unsafe translucency draws in real gameplay order: still-queued statues that may
            // overlap it must go first.
            rectOf(g.unsafeBox, b, XR);
            flushConflicts(XR);
        }
        StatueBakeTypes.Info ti = g.info;
        ShaderInstance ours = DEBUG_VANILLA_SHADER ? ti.shader : StatueBakeShaders.get(ti.shader);
        // No shader copy means the segment is not drawn.
        if (ours == null) return;
        long ts = System.nanoTime();
        ti.type.setupRenderState();
        nsSetup += System.nanoTime() - ts;
        try {
            // The render type's setup must have installed the shader the copy was made from.
            if (RenderSystem.getShader() != ti.shader) {
                disable("the shader installed by " + ti + " is not the classified one");
                return;
            }
            ours.setDefaultUniforms(VertexFormat.Mode.QUADS, RenderSystem.getModelViewMatrix(),
                    RenderSystem.getProjectionMatrix(), Minecraft.getInstance().getWindow());
            // Region origin relative to the camera, in float. Example: origin 128 and camera 130.5
            // give -2.5.
            float offX = (float) (b.ox - camX);
            float offY = (float) (b.oy - camY);
            float offZ = (float) (b.oz - camZ);
            Uniform u = DEBUG_VANILLA_SHADER ? null : ours.getUniform("CtcOffset");
            if (u != null) u.set(offX, offY, offZ);
            ours.apply();
            b.drawRange(g.slot, g.start, g.end, camX, camY, camZ);
            ours.clear();
        } finally {
            ti.type.clearRenderState();
        }
        // The bucket bound its own vertex array, so vanilla's cached binding is dropped.
        BufferUploader.invalidate(); // next draw must really bind (the bucket did)
        GlStateManager._glBindVertexArray(0);
        statInPlaceSegDraws++;
        drawsThisFrame++;
    }

    /**
     * Called when the main source hands out a buffer while a virtual segment is open. Fixed
     * types are ignored; the segment's own type marks a pending join; any other type draws the
     * segment first.
     */
    public static void onGetBuffer(Object source, RenderType type) {
        // Nested getBuffer calls during a pending join are ignored.
        if (source != mainSource || virtual == null || joinPending) return;
        try {
            // Fixed-buffer types never affect the open segment.
            if (isFixed(type)) return;      // never joins or pulls
            if (type.equals(virtual.info.type)) {
                // same type: append to the returned builder in onGetBufferReturn
                joinPending = true;
                return;
            }
            drawVirtual();                  // foreign: own batch first, then the caller's
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: draw failed, feature off", t);
            disable("exception " + t);
        }
    }

    /** The buffer was handed out: the open segment is appended to it, or drawn on its own. */
    public static void onGetBufferReturn(Object source, RenderType type, VertexConsumer consumer) {
        // Cleared whatever happens: the open segment is consumed here by an append or a draw.
        joinPending = false;
        StatueBakeEntry.Seg v = virtual;
        virtual = null;
        if (v == null || source != mainSource) return;
        try {
            if (consumer instanceof BufferBuilder bb && v.slot.live && append(v, bb)) {
                statJoinAppend++;
            } else {
                statLate++;
                drawInPlace(v);
            }
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: join failed, feature off", t);
            disable("exception " + t);
        }
    }

    /** Appends one segment into the live gameplay builder as a single reserve+copy. */
    private static boolean append(StatueBakeEntry.Seg v, BufferBuilder builder) {
        StatueBufferBuilderAccessor acc = (StatueBufferBuilderAccessor) builder;
        VertexFormat fmt = v.info.type.format();
        int stride = fmt.getVertexSize();
        // Appends only into a builder of exactly this format that is not in the middle of a
        // vertex. A non-zero elements-to-fill count together with vertices already written means a
        // vertex is still being filled.
        if (acc.createTickController$statueFormat() != fmt || acc.createTickController$statueVertexSize() != stride
                || (acc.createTickController$statueElementsToFill() != 0 && acc.createTickController$statueVertices() != 0))
            return false;
        int n = v.end - v.start;
        int len = n * stride;
        StatueBakeBucket b = v.slot.bucket;
        float offX = (float) (b.ox - camX);
        float offY = (float) (b.oy - camY);
        float offZ = (float) (b.oz - camZ);
        long dst = acc.createTickController$statueBuffer().reserve(len);
        // Copies every vertex byte unchanged, then the loop below overwrites the first 12 bytes of
        // each vertex with the camera-relative position. This relies on the position being the
        // first element of the format.
        MemoryUtil.memByteBuffer(dst, len).put(0, v.slot.data, v.start * stride, len);
        float[] p = v.slot.positions();
        for (int i = 0; i < n; i++) {
            long o = dst + (long) i * stride;
            int pv = (v.start + i) * 3;
            MemoryUtil.memPutFloat(o, p[pv] + offX);
            MemoryUtil.memPutFloat(o + 4, p[pv + 1] + offY);
            MemoryUtil.memPutFloat(o + 8, p[pv + 2] + offZ);
        }
        acc.createTickController$setStatueVertices(acc.createTickController$statueVertices() + n);
        // vanilla BufferBuilder state of a finished vertex: pointer on its last vertex
        acc.createTickController$setStatueVertexPointer(dst + len - stride);
        acc.createTickController$setStatueElementsToFill(0);
        return true;
    }

    public static void onEndBatch(Object source, RenderType type) {
        // Batch ends during a pending join are ignored.
        if (source != mainSource || joinPending) return;
        try {
            // Ending all batches or the segment's own type closes the open segment.
            if (virtual != null && (type == null || type.equals(virtual.info.type)))
                drawVirtual();
            // After the loop, fixed-buffer statues draw right after their type's batch.
            if (type != null && !inLoop) {
                StatueBakeTypes.Info ti = StatueBakeTypes.peek(type);
                if (ti != null && ti.visFrame == frame) drawFixed(ti, false);
            }
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: draw failed, feature off", t);
            disable("exception " + t);
        }
    }

    private static void drawFixed(StatueBakeTypes.Info ti, boolean late) {
        long t0 = System.nanoTime();
        try {
            drawFixed0(ti, late);
        } finally {
            nsFixed += System.nanoTime() - t0;
        }
    }

    private static void drawFixed0(StatueBakeTypes.Info ti, boolean late) {
        int sv = ++serial;
        boolean any = false;
        for (StatueBakeBucket b : ti.buckets) {
            if (b.visFrame != frame) continue;
            for (StatueBakeBucket.Slot s : b.slots)
                if (s.fixed && s.live && s.visFrame == frame && s.drawn != frame) {
                    s.sel = sv;
                    b.sel = sv;
                    any = true;
                }
        }
        if (!any) return;
        if (late) statLate++;
        ti.sel = sv;
        drawsThisFrame += drawSelected(sv, ti);
    }

    /**
     * Before a blended gameplay batch draws, every queued statue whose screen rect the batch may
     * touch is drawn first.
     */
    public static void beforeBatchDraw(Object source, RenderType type, BufferBuilder builder) {
        if (source != mainSource || PENDING.isEmpty()) return;
        if (!blended(type)) return;
        try {
            statBlendedBatches++;
            StatueBufferBuilderAccessor a = (StatueBufferBuilderAccessor) builder;
            int n = a.createTickController$statueVertices();
            if (n <= 0) return;
            VertexFormat fmt = a.createTickController$statueFormat();
            int stride = a.createTickController$statueVertexSize();
            int posOff = fmt.getOffset(VertexFormatElement.POSITION);
            long last = a.createTickController$statueVertexPointer();
            if (posOff < 0 || last <= 0 || stride <= 0
                    || fmt.getElements().get(0) != VertexFormatElement.POSITION && posOff != 0) {
                // positions cannot be read: the batch may touch everything
                XR[0] = XR[1] = -Float.MAX_VALUE;
                XR[2] = XR[3] = Float.MAX_VALUE;
                XR[4] = 0f;
                XR[5] = Float.MAX_VALUE;
            } else {
                // bounds of the batch's vertices, from the first to the last one written
                long first = last - (long) (n - 1) * stride;
                float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, z0 = Float.MAX_VALUE;
                float x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE, z1 = -Float.MAX_VALUE;
                for (int i = 0; i < n; i++) {
                    long o = first + (long) i * stride + posOff;
                    float x = MemoryUtil.memGetFloat(o);
                    float y = MemoryUtil.memGetFloat(o + 4);
                    float z = MemoryUtil.memGetFloat(o + 8);
                    x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
                    x1 = Math.max(x1, x); y1 = Math.max(y1, y); z1 = Math.max(z1, z);
                }
                rectOfCam(x0, y0, z0, x1, y1, z1, XR);
            }
            flushConflicts(XR);
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: order check failed, feature off", t);
            disable("exception " + t);
        }
    }

    /** Translucency from the type's first transparency shard; types without shards count as blended. */
    private static boolean blended(RenderType type) {
        // Cached by render-type identity; clearAll empties the cache.
        Boolean b = BLENDED.get(type);
        if (b == null) {
            boolean v = true;
            if (type instanceof CompositeShardsDuck d)
                for (RenderStateShard sh : d.createTickController$states())
                    if (sh instanceof RenderStateShard.TransparencyStateShard) {
                        // Only the first transparency shard decides. NO_TRANSPARENCY means opaque.
                        v = sh != RenderStateShard.NO_TRANSPARENCY;
                        break;
                    }
            b = v;
            BLENDED.put(type, b);
        }
        return b;
    }

    /** Whether the main source keeps a fixed buffer for this type. */
    private static boolean isFixed(RenderType type) {
        return ((StatueBakeBufferSourceAccessor) mainSource).createTickController$bakeFixed().containsKey(type);
    }

    /** Draws every queued statue whose rect overlaps {@code x} and is not clearly in front of it. */
    private static void flushConflicts(float[] x) {
        long t0 = System.nanoTime();
        try {
            flushConflicts0(x);
        } finally {
            nsConflict += System.nanoTime() - t0;
        }
    }

    private static void flushConflicts0(float[] x) {
        int sv = 0;
        int flushed = 0;
        // Walks backwards because removal swaps the last element into slot i. Every element moved
        // this way has already been tested.
        for (int i = PENDING.size() - 1; i >= 0; i--) {
            StatueBakeEntry be = PENDING.get(i);
            float[] r = be.rect;
            statConflictTests++;
            // No conflict when the screen rects are apart or the batch lies behind the statue.
            if (x[0] > r[2] || x[2] < r[0] || x[1] > r[3] || x[3] < r[1]
                    || x[4] > r[5] * 1.001f + .01f)
                continue;
            if (sv == 0) sv = ++serial;
            selectPending(be, sv);
            PENDING.set(i, PENDING.get(PENDING.size() - 1));
            PENDING.remove(PENDING.size() - 1);
            be.queuedMark = -1;
            flushed++;
        }
        if (sv != 0) {
            statConflictFlushes++;
            statFlushedStatues += flushed;
            drawsThisFrame += drawSelected(sv, null);
        }
        watchPending = !PENDING.isEmpty();
    }

    private static void selectPending(StatueBakeEntry be, int sv) {
        // The entry may have been unbaked or cleared since it was queued.
        if (be.slots == null) return;  // unbaked or cleared meanwhile
        for (StatueBakeBucket.Slot s : be.slots)
            if (!s.fixed && s.live && s.visFrame == frame && s.drawn != frame) {
                s.sel = sv;
                s.bucket.sel = sv;
                s.bucket.info.sel = sv;
            }
    }

    private static void rectOf(float[] box, StatueBakeBucket b, float[] out) {
        float offX = (float) (b.ox - camX);
        float offY = (float) (b.oy - camY);
        float offZ = (float) (b.oz - camZ);
        rectOfCam(box[0] + offX, box[1] + offY, box[2] + offZ,
                box[3] + offX, box[4] + offY, box[5] + offZ, out);
    }

    /** Projects the eight corners of a camera-relative box through the frame's view/projection
     *  pair into {@code {minX, minY, maxX, maxY}} in NDC plus the depth interval. A corner near
     *  or behind the camera makes the screen rect unbounded. */
    private static void rectOfCam(float x0, float y0, float z0, float x1, float y1, float z1,
                                  float[] out) {
        float nx0 = Float.MAX_VALUE, ny0 = Float.MAX_VALUE;
        float nx1 = -Float.MAX_VALUE, ny1 = -Float.MAX_VALUE;
        float d0 = Float.MAX_VALUE, d1 = -Float.MAX_VALUE;
        boolean behind = false;
        // widen the box against rounding
        float ex = 2e-3f + 1e-5f * (Math.abs(x0) + Math.abs(x1));
        float ey = 2e-3f + 1e-5f * (Math.abs(y0) + Math.abs(y1));
        float ez = 2e-3f + 1e-5f * (Math.abs(z0) + Math.abs(z1));
        x0 -= ex; y0 -= ey; z0 -= ez; x1 += ex; y1 += ey; z1 += ez;
        Matrix4f m = MV, p = PROJ;
        for (int c = 0; c < 8; c++) {
            float x = (c & 1) == 0 ? x0 : x1;
            float y = (c & 2) == 0 ? y0 : y1;
            float z = (c & 4) == 0 ? z0 : z1;
            float vx = m.m00() * x + m.m10() * y + m.m20() * z + m.m30();
            float vy = m.m01() * x + m.m11() * y + m.m21() * z + m.m31();
            float vz = m.m02() * x + m.m12() * y + m.m22() * z + m.m32();
            float d = -vz;
            d0 = Math.min(d0, d);
            d1 = Math.max(d1, d);
            // d is the distance along the view direction, since view space looks down -z. A corner
            // closer than 0.02 blocks, or behind the eye, cannot be projected reliably.
            if (d < .02f) {
                behind = true;
                continue;
            }
            float cx = p.m00() * vx + p.m10() * vy + p.m20() * vz + p.m30();
            float cy = p.m01() * vx + p.m11() * vy + p.m21() * vz + p.m31();
            float cw = p.m03() * vx + p.m13() * vy + p.m23() * vz + p.m33();
            if (cw <= 1e-6f) {
                behind = true;
                continue;
            }
            float nx = cx / cw, ny = cy / cw;
            nx0 = Math.min(nx0, nx);
            ny0 = Math.min(ny0, ny);
            nx1 = Math.max(nx1, nx);
            ny1 = Math.max(ny1, ny);
        }
        // The rect is unbounded, so it overlaps everything; only the depth test can spare a
        // statue.
        if (behind) {
            // Screen coverage unknown; the depth interval is kept.
            nx0 = ny0 = -Float.MAX_VALUE;
            nx1 = ny1 = Float.MAX_VALUE;
        }
        out[0] = nx0 - marginX;
        out[1] = ny0 - marginY;
        out[2] = nx1 + marginX;
        out[3] = ny1 + marginY;
        // Depth interval, the near side slightly relaxed.
        out[4] = d0 * .999f - .01f;
        out[5] = d1;
    }

    /**
     * Draws every selected bucket with the bake shader copies, setting the region offset as a
     * uniform. Consecutive types with equal shader and sampler signature keep the open state and
     * only switch the texture when shader keeping is on.
     *
     * @param only fixed-type fallback to draw; {@code null} draws all selected types in order
     * @return draw calls issued
     */
    private static int drawSelected(int sv, StatueBakeTypes.Info only) {
        int draws = 0;
        Window window = Minecraft.getInstance().getWindow();
        // With no fallback type, every selected type is drawn in the type order.
        List<StatueBakeTypes.Info> types = only != null ? List.of(only) : StatueBakeTypes.order();
        StatueBakeTypes.Info open = null;
        ShaderInstance openOurs = null;
        boolean applied = false;
        try {
            for (StatueBakeTypes.Info ti : types) {
                if (ti.sel != sv) continue;
                ShaderInstance ours = DEBUG_VANILLA_SHADER ? ti.shader : StatueBakeShaders.get(ti.shader);
                if (ours == null) continue;
                typesThisFrame++;
                // Keep the state across a neighbour only when shader and sampler signature are
                // equal and the texture shard is known: then only the texture is switched.
                boolean kept = false;
                // Keeping needs the same shader copy, the same source shader, and equal
                // non-negative sampler signatures.
                if (open != null && StatueBakeTypes.SHADER_KEEP && !DEBUG_VANILLA_SHADER
                        && ours == openOurs && ti.shader == open.shader) {
                    int sig = StatueBakeTypes.sig(ti);
                    if (sig >= 0 && sig == StatueBakeTypes.sig(open)) {
                        if (ti.texShard != null) {
                            statKeptTypes++;
                            long ts0 = System.nanoTime();
                            ti.texShard.setupRenderState();
                            nsSetup += System.nanoTime() - ts0;
                            ours.setSampler("Sampler0", RenderSystem.getShaderTexture(0));
                            open = ti;
                            kept = true;
                        }
                    }
                }
                if (!kept) {
                    if (open != null) {
                        StatueBakeTypes.Info o = open;
                        open = null;
                        // clear() only after the copy was applied.
                        if (applied) openOurs.clear();
                        applied = false;
                        o.type.clearRenderState();
                    }
                    long ts = System.nanoTime();
                    ti.type.setupRenderState();
                    nsSetup += System.nanoTime() - ts;
                    open = ti;
                    openOurs = ours;

                    // The render type's setup must have installed the shader the copy was made
                    // from; otherwise the bake stops for the session.
                    if (RenderSystem.getShader() != ti.shader) {
                        disable("the shader installed by " + ti + " is not the classified one");
                        return draws;
                    }

                    applied = true;
                    ours.setDefaultUniforms(VertexFormat.Mode.QUADS, RenderSystem.getModelViewMatrix(),
                            RenderSystem.getProjectionMatrix(), window);
                }
                Uniform u = DEBUG_VANILLA_SHADER ? null : ours.getUniform("CtcOffset");
                for (StatueBakeBucket b : ti.buckets) {
                    if (b.sel != sv) continue;
                    // The offset is set per bucket because each region has its own origin.
                    if (u != null) u.set((float) (b.ox - camX), (float) (b.oy - camY), (float) (b.oz - camZ));
                    ours.apply();
                    draws += b.draw(sv, frame, camX, camY, camZ);
                }
            }
        } finally {
            if (open != null) {
                if (applied) openOurs.clear();
                open.type.clearRenderState();
            }
        }
        // The buckets bound their own vertex arrays: make the next vanilla draw rebind.
        if (draws > 0) {
            BufferUploader.invalidate();
            GlStateManager._glBindVertexArray(0);
        }
        return draws;
    }

    private static boolean verify(
            StatueBakeEntry be, EntityRenderer r, Entity e, float yaw, float pt, int light, long now) {
        statVerifies++;
        // The next self-check falls 3 to 7 s from now. The random spread keeps statues baked
        // together from all checking in the same frame.
        be.verifyAt = now + VERIFY_MIN_NANOS + ThreadLocalRandom.current().nextLong(VERIFY_SPREAD_NANOS);
        StatueBakeCapture.Result c = capture(r, e, yaw, pt, light, be.ox, be.oy, be.oz);
        if (c.fail == null && c.sameAs(be.baked)) {
            // Precision only every 8th check: it runs one more capture.
            if ((statVerifies & 7) == 1) precision(be, r, e, yaw, pt, light);
            return true;
        }
        statMismatches++;
        warn("statue at " + pos(e) + " drew different vertices without a key change ("
                + (c.fail != null ? c.fail : describeDiff(be.baked, c)) + "): back to the normal path");
        unbake(be);
        unstable(be, now, "self-check difference");
        // Fifty self-check differences in total turn the bake off for the session.
        if (statMismatches >= MAX_MISMATCHES) disable(statMismatches + " self-check differences");
        return false;
    }

    /**
     * Precision check: a capture at the camera position is compared with the baked vertices
     * plus the region offset, the way they are drawn.
     */
    private static void precision(StatueBakeEntry be, EntityRenderer r, Entity e, float yaw, float pt, int light) {
        StatueBakeCapture.Result d = capture(r, e, yaw, pt, light, camX, camY, camZ);
        StatueBakeCapture.Result b = be.baked;
        statPrecisionChecks++;
        // A different type count or a failed capture is only counted and logged. It does not
        // disable the bake.
        if (d.fail != null || d.n != b.n) {
            statNonPositionDiffs++;
            warn("precision check: camera-relative capture differs in structure ("
                    + (d.fail != null ? d.fail : d.n + " vs " + b.n + " types") + ")");
            return;
        }
        float offX = (float) (be.ox - camX);
        float offY = (float) (be.oy - camY);
        float offZ = (float) (be.oz - camZ);
        double worst = 0;
        long diffs = 0;
        for (int i = 0; i < b.n; i++) {
            // Types are compared by identity. A type or count mismatch counts once and its
            // vertices are not compared.
            if (d.types[i] != b.types[i] || d.vertices[i] != b.vertices[i]) { diffs++; continue; }
            int stride = b.types[i].format().getVertexSize();
            ByteBuffer bb = ByteBuffer.wrap(b.data[i]).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer db = ByteBuffer.wrap(d.data[i]).order(ByteOrder.LITTLE_ENDIAN);
            for (int v = 0; v < b.vertices[i]; v++) {
                int o = v * stride;
                // Starts at byte 12, skipping the three position floats compared below. Any other
                // byte difference counts the vertex once.
                for (int k = 12; k < stride; k++) {
                    if (b.data[i][o + k] != d.data[i][o + k]) { diffs++; break; }
                }
                float gx = bb.getFloat(o) + offX;
                float gy = bb.getFloat(o + 4) + offY;
                float gz = bb.getFloat(o + 8) + offZ;
                float dx = db.getFloat(o), dy = db.getFloat(o + 4), dz = db.getFloat(o + 8);
                double err = Math.max(Math.abs(gx - (double) dx),
                        Math.max(Math.abs(gy - (double) dy), Math.abs(gz - (double) dz)));
                worst = Math.max(worst, err);
                posTotal++;
                // Counts positions that match exactly after adding the float offset.
                if (gx == dx && gy == dy && gz == dz) posExact++;
            }
        }
        if (worst > maxPosError) maxPosError = worst;
        if (diffs > 0) {
            statNonPositionDiffs += diffs;
            warn("precision check: " + diffs + " vertices differ outside the position at " + pos(e));
        }
        // A single vertex off by more than 0.001 block turns the bake off for the session.
        if (worst > PRECISION_LIMIT) {
            disable("position error " + worst + " block at " + pos(e));
        }
    }

    private static String describeDiff(StatueBakeCapture.Result a, StatueBakeCapture.Result b) {
        if (a == null || b == null) return "missing";
        // Reports the first difference found; "?" means none was found.
        if (a.n != b.n) return a.n + " vs " + b.n + " render types";
        for (int i = 0; i < a.n; i++) {
            if (a.types[i] != b.types[i]) return "type " + i + " "
                    + StatueBakeTypes.shortName(a.types[i]) + " vs " + StatueBakeTypes.shortName(b.types[i]);
            if (a.vertices[i] != b.vertices[i]) return StatueBakeTypes.shortName(a.types[i])
                    + " " + a.vertices[i] + " vs " + b.vertices[i] + " vertices";
            if (!Arrays.equals(a.data[i], b.data[i])) {
                int stride = a.types[i].format().getVertexSize();
                for (int k = 0; k < a.data[i].length; k++) {
                    if (a.data[i][k] != b.data[i][k])
                        return StatueBakeTypes.shortName(a.types[i]) + " vertex " + (k / stride) + " byte " + (k % stride);
                }
            }
        }
        return "?";
    }

    private static String pos(Entity e) {
        return DecoEntities.kindOf(e) + " " + String.format(Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    private static void finalizeConfirmed(long now) {
        if (CONFIRMED.isEmpty()) return;
        for (StatueBakeEntry be : CONFIRMED) {
            if (be.state != StatueBakeEntry.CONFIRMED) continue; // only still-confirmed entries
            String why = install(be, now);
            if (why != null) reject(be, why, now);
        }
        CONFIRMED.clear();
    }

    /** @return rejection reason, or {@code null} when installed. */
    private static String install(StatueBakeEntry be, long now) {
        StatueBakeCapture.Result c = be.baked;
        if (c == null) return "no capture";
        boolean[][] unsafe = new boolean[c.n][];
        boolean inPlace = false;
        String why = null;
        for (int i = 0; i < c.n; i++) {
            StatueBakeTypes.Info ti = c.infos[i];
            // One unusable type refuses the whole statue.
            if (!ti.ok) return ti.reason;
            if (StatueBakeShaders.get(ti.shader) == null) return "shader copy (" + ti.shader.getName() + ")";
            if (ti.blended) {
                // One flag per quad, four vertices each. bounds() reads these flags with v >> 2.
                boolean[] u = new boolean[c.vertices[i] / 4];
                String a;
                if (ti.alwaysUnsafe) {
                    Arrays.fill(u, true);
                    a = "filtered texture";
                } else {
                    a = StatueBakeAlpha.check(ti, c.data[i], c.vertices[i], c.types[i].format(), u);
                }
                if (a != null) {
                    // Under Iris with relaxed on, an unproven translucent type is baked like a
                    // safe one.
                    if (irisSource && StatueReplay.relaxed()) {
                        // relaxed under Iris: baked like a safe statue
                        statRelaxed++;
                    } else {
                        // Without the relaxation an unsafe translucent type is drawn in place,
                        // never under Iris batching.
                        if (DEBUG_NO_IN_PLACE || irisSource) return "translucent: " + a;
                        unsafe[i] = u;                 // unsafe quads of this type
                        inPlace = true;
                        why = a;
                    }
                }
            }
        }
        // Unsafe segments of fixed-buffer types are copied into the gameplay buffer.
        boolean[] fixed = new boolean[c.n];
        for (int i = 0; i < c.n; i++) fixed[i] = isFixed(c.types[i]);
        boolean[] inject = new boolean[c.n];
        if (inPlace) {
            for (int i = 0; i < c.n; i++) {
                if (fixed[i] && unsafe[i] != null) {
                    // With injection off, an unsafe fixed-buffer type refuses the statue.
                    if (DEBUG_NO_INJECT) return "translucent: fixed buffer (" + why + ")";
                    inject[i] = true;
                }
            }
        }
        if (!inPlace) {
            // all types deferred: an impossible type order is a refusal
            for (int k = 0; k < c.edgeN; k++)
                if (!StatueBakeTypes.addEdge(c.infos[c.edgeA[k]], c.infos[c.edgeB[k]]))
                    return "layer order";
        }
        // Checked before anything is allocated in buckets.
        if (cpuBytes + c.bytes > MAX_BYTES) return "memory limit";
        be.slots = new StatueBakeBucket.Slot[c.sN];
        be.inPlace = inPlace;
        be.segs = new StatueBakeEntry.Seg[c.sN];
        be.lastShared = -1;
        be.firstShared = -1;
        boolean[] deferrableType = new boolean[c.n];
        for (int k = 0; k < c.sN; k++) {
            int ti = c.sType[k];
            int stride = c.types[ti].format().getVertexSize();
            int s0 = c.sStart[k], s1 = c.sEnd[k];
            // Single-segment layers reuse the capture's data without a copy.
            byte[] d = s0 == 0 && s1 == c.vertices[ti] ? c.data[ti]
                    : Arrays.copyOfRange(c.data[ti], s0 * stride, s1 * stride);
            StatueBakeBucket.Slot sl = bucketFor(c.infos[ti], be).add(be, d, s1 - s0);
            sl.fixed = fixed[ti];
            sl.inject = inject[ti];
            be.slots[k] = sl;
            StatueBakeEntry.Seg g = new StatueBakeEntry.Seg();
            g.slot = sl;
            g.info = c.infos[ti];
            // Segment ranges are relative to the slot, not to the capture.
            g.start = 0;
            g.end = s1 - s0;
            g.fixed = fixed[ti];
            if (unsafe[ti] != null) g.unsafeBox = bounds(c.data[ti], stride, s0, s1, unsafe[ti]);
            be.segs[k] = g;
            if (!g.fixed) {
                // Fixed segments are never first or last shared.
                if (be.firstShared < 0) be.firstShared = k;
                be.lastShared = k;
                // A type with an unsafe segment is not deferrable.
                if (g.unsafeBox == null) deferrableType[ti] = true;
            }
        }
        // Safe shared segments of an in-place statue are deferred when the order between the
        // deferrable types can be kept.
        if (inPlace && !DEBUG_NO_DEFER) {
            boolean ok = true;
            // The order only matters when both types of an edge are deferred.
            for (int k = 0; ok && k < c.edgeN; k++)
                ok = !deferrableType[c.edgeA[k]] || !deferrableType[c.edgeB[k]]
                        || StatueBakeTypes.addEdge(c.infos[c.edgeA[k]], c.infos[c.edgeB[k]]);
            if (ok) for (StatueBakeEntry.Seg g : be.segs)
                if (!g.fixed && g.unsafeBox == null) g.slot.defer = true;
        }
        float[] all = null;
        for (int i = 0; i < c.n; i++) {
            float[] bb = bounds(c.data[i], c.types[i].format().getVertexSize(), 0, c.vertices[i], null);
            if (bb != null) {
                if (all == null) all = bb;
                else for (int k = 0; k < 3; k++) {
                    all[k] = Math.min(all[k], bb[k]);
                    all[k + 3] = Math.max(all[k + 3], bb[k + 3]);
                }
            }
        }
        // When no vertices count, the box keeps its previous value.
        if (all != null) System.arraycopy(all, 0, be.box, 0, 6);
        cpuBytes += c.bytes;
        if (c.multiSegment) statMultiSeg++;
        be.state = StatueBakeEntry.BAKED;
        // First self-check 3 to 7 s after installing.
        be.verifyAt = now + VERIFY_MIN_NANOS + ThreadLocalRandom.current().nextLong(VERIFY_SPREAD_NANOS);
        BAKED.add(be);
        statBakes++;
        return null;
    }

    /** {@code {minX, minY, minZ, maxX, maxY, maxZ}} of the vertices in {@code [start, end)},
     *  only of the quads flagged in {@code quads} if given; {@code null} when none counts. */
    private static float[] bounds(byte[] data, int stride, int start, int end, boolean[] quads) {
        // Positions are the first three little-endian floats of each vertex.
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        float[] r = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        boolean any = false;
        for (int v = start; v < end; v++) {
            // Only quads flagged in the mask contribute.
            if (quads != null && !quads[v >> 2]) continue;
            any = true;
            int o = v * stride;
            float x = bb.getFloat(o), y = bb.getFloat(o + 4), z = bb.getFloat(o + 8);
            r[0] = Math.min(r[0], x);
            r[1] = Math.min(r[1], y);
            r[2] = Math.min(r[2], z);
            r[3] = Math.max(r[3], x);
            r[4] = Math.max(r[4], y);
            r[5] = Math.max(r[5], z);
        }
        return any ? r : null;
    }

    private static StatueBakeBucket bucketFor(StatueBakeTypes.Info info, StatueBakeEntry be) {
        for (StatueBakeBucket b : info.buckets) {
            // One bucket per type and region.
            if (b.region == be.region) return b;
        }
        StatueBakeBucket b = new StatueBakeBucket(info, be.region, be.ox, be.oy, be.oz);
        info.buckets.add(b);
        return b;
    }

    private static void unbake(StatueBakeEntry be) {
        if (be.slots != null) {
            for (StatueBakeBucket.Slot s : be.slots) s.bucket.remove(s);
            be.slots = null;
            // CPU bytes are given back only by an entry that held slots.
            if (be.baked != null) cpuBytes -= be.baked.bytes;
        }
        be.baked = null;
        be.state = StatueBakeEntry.FRESH;
    }

    private static void evict(long now) {
        for (int i = BAKED.size() - 1; i >= 0; i--) {
            StatueBakeEntry be = BAKED.get(i);
            if (be.state != StatueBakeEntry.BAKED) {
                BAKED.remove(i); // no longer baked
                continue;
            }
            // Evicts removed entities and statues unseen for 30 s.
            boolean removed = be.entity instanceof Entity ent && ent.isRemoved();
            if (removed || now - be.lastSeen > EVICT_NANOS) {
                unbake(be);
                BAKED.remove(i);
            }
        }
        // Release buckets with no live slots.
        for (StatueBakeTypes.Info ti : StatueBakeTypes.all()) {
            // Empty buckets release their buffers and leave the type.
            ti.buckets.removeIf(b -> {
                if (b.liveSlots == 0) {
                    b.release();
                    return true;
                }
                return false;
            });
        }
    }

    // ---- end-of-loop draw ----

    private static void draw() {
        nsFrames++;
        long t0 = System.nanoTime();
        try {
            draw0();
        } finally {
            nsEnd += System.nanoTime() - t0;
        }
    }

    private static void draw0() {
        lastVisible = visibleThisFrame;
        if (PENDING.isEmpty()) return;
        int sv = ++serial;
        // End of loop: all queued statues draw in one pass in type order.
        for (StatueBakeEntry be : PENDING) selectPending(be, sv);
        PENDING.clear();
        pendingEpoch++;
        watchPending = false;
        drawsThisFrame += drawSelected(sv, null);
    }

    private static void rates(long now) {
        if (rateStart == 0) rateStart = now;
        long dt = now - rateStart;
        // Rates are recomputed at most once per second.
        if (dt >= 1_000_000_000L) {
            capturesPerSec = rateCaptures * 1e9 / dt;
            keyChangesPerSec = rateKeyChanges(dt);
            rateStart = now;
            rateCaptures = 0;
        }
    }

    private static long lastKeyChanges;
    private static double rateKeyChanges(long dt) {
        // Key changes since the last rate window, per second.
        double r = (statKeyChanges - lastKeyChanges) * 1e9 / dt;
        lastKeyChanges = statKeyChanges;
        return r;
    }

    // ---- control / status ----

    static void disable(String reason) {
        // The first reason is kept; the clear runs on every call.
        if (disabledReason == null) {
            disabledReason = reason;
            LOGGER.warn("[CTC] Straw Statues bake turned OFF for the session: {}", reason);
        }
        try {
            clearAll();
        } catch (Throwable t) {
            LOGGER.error("[CTC] Straw Statues bake: release failed", t);
        }
    }

    /** Sets the shader-state-keep option and lets the type order be rebuilt. */
    public static void setShaderKeep(boolean on) {
        StatueBakeTypes.SHADER_KEEP = on;
        StatueBakeTypes.orderChanged();
    }

    static void clearAll() {
        // The first 20 real clears are logged with a stack trace so the caller shows in the log.
        if (!BAKED.isEmpty() && !DEBUG_CAMERA_ORIGIN && clearLogs < 20) {
            // Logs which caller dropped a real cache; the debug origin clears on every move.
            clearLogs++;
            LOGGER.info("[CTC] Straw Statues bake: whole cache cleared ({} baked statues)", BAKED.size(),
                    new Throwable("clearAll caller"));
        }
        PENDING.clear();
        pendingEpoch++;
        virtual = null;
        joinPending = false;
        watchPending = false;
        BLENDED.clear();
        for (StatueBakeTypes.Info ti : StatueBakeTypes.all())
            for (StatueBakeBucket b : ti.buckets) b.release();
        StatueBakeTypes.clear();
        StatueBakeShaders.clear();
        StatueBakeAlpha.clear();
        StatueReplay.alphaMasksCleared();
        // The capture pool is not released while a capture is running.
        if (!capturing) StatueBakeCapture.releasePool();
        // Entries drop to fresh so a later render captures again.
        for (StatueBakeEntry be : BAKED) {
            be.slots = null;
            be.baked = null;
            be.state = StatueBakeEntry.FRESH;
        }
        BAKED.clear();
        CONFIRMED.clear();
        cpuBytes = 0;
        StatueBakeBucket.totalGpuBytes = 0;
        // Stored keys no longer match, so every statue counts as changed once.
        generation++;
    }

    /** One-line state for the statues console: why the bake is on/pausing/off. */
    static String state() {
        if (!JVM) return "off (-Dctc.statueBake=false or -Dctc.statues=false)";
        if (disabledReason != null) return "OFF for the session: " + disabledReason;
        if (!configEnabled) return "off (config)";
        return pauseReason != null ? pauseReason
                : irisSource ? "on (Iris, no shader pack)" : "on";
    }

    /** Status lines for the statues console (assembly lives here, next to its counters). */
    static List<String> statusLines() {
        List<String> l = new ArrayList<>();
        l.add(String.format(Locale.ROOT,
                "statue bake: %s | baked %d (drawn last frame %d) | GPU %.1f MB, CPU %.1f MB | last frame: %d draws, %d types, %d ranges",
                state(), BAKED.size(), lastVisible,
                StatueBakeBucket.totalGpuBytes / 1048576.0, cpuBytes / 1048576.0,
                lastDraws, lastTypes, lastRanges));
        l.add(String.format(Locale.ROOT,
                "  captures %d (%.1f/s), installs %d, recaptures after a change %d (%.2f/s), unstable %d, refused %d, buffer rebuilds %d (appends %d)",
                statCaptures, capturesPerSec, statBakes, statKeyChanges, keyChangesPerSec,
                statUnstable, statRejects, StatueBakeBucket.rebuilds, StatueBakeBucket.appends));
        l.add(String.format(Locale.ROOT,
                "  self-checks %d, differences %d | precision checks %d: max position error %.2e block, %.1f%% positions bit-identical, other bytes differing %d",
                statVerifies, statMismatches, statPrecisionChecks, maxPosError,
                posTotal == 0 ? 0.0 : 100.0 * posExact / posTotal, statNonPositionDiffs));
        l.add("  render types " + StatueBakeTypes.count() + ", shader copies " + StatueBakeShaders.liveCount()
                + " (refused " + StatueBakeShaders.refused
                + "), texture readbacks " + StatueBakeAlpha.readbacks
                + ", translucent sorts " + StatueBakeBucket.sorts
                + " (reused " + StatueBakeBucket.sortReuses
                + ", order kept after a move " + StatueBakeBucket.sortKept
                + " (checks " + StatueBakeBucket.keepChecks
                + " / differences " + StatueBakeBucket.keepDiffs
                + "), packed-position checks " + StatueBakeBucket.packedChecks
                + " / differences " + StatueBakeBucket.packedDiffs + ")"
                + ", multi-segment types " + statMultiSeg);
        l.add(String.format(Locale.ROOT,
                "  draw order: in-place statues last frame %d (segment draws %d, joined batches %d), live because of a join %d, blended batches checked %d, conflict tests %d, early draws %d (%d statues), late %d, fixed-buffer copies %d (failed %d), first batch joined %d",
                lastInPlace, statInPlaceSegDraws, statJoinAppend, statJoinLive, statBlendedBatches, statConflictTests,
                statConflictFlushes, statFlushedStatues, statLate, statInjected, statInjectFails, statJoinFirst));
        l.add("  1.7.18: translucent statues baked under Iris without proof (relaxed) " + statRelaxed);
        l.add("  final5: types drawn with the state kept " + statKeptTypes
                + ", texture masks dropped " + statMaskDrops
                + " (statues re-checked " + statMaskInvalidations
                + "), capture pool " + StatueBakeCapture.poolSize());
        // Nanoseconds per frame to milliseconds; max(1, ...) avoids dividing by zero.
        double f = Math.max(1, nsFrames) * 1e6;
        l.add(String.format(Locale.ROOT,
                "  cpu per frame (ms): in-place draws %.3f, order checks + early draws %.3f, end-of-loop draw %.3f, fixed-buffer draws %.3f (of which setupRenderState incl. drawMerge flushes %.3f)",
                nsInPlace / f, nsConflict / f, nsEnd / f, nsFixed / f, nsSetup / f));
        if (!REJECTS.isEmpty()) {
            List<Map.Entry<String, Integer>> e = new ArrayList<>(REJECTS.entrySet());
            e.sort(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()));
            StringBuilder sb = new StringBuilder("  not baked: ");
            // Shows the six most frequent refusal reasons.
            for (int i = 0; i < Math.min(6, e.size()); i++)
                sb.append(i == 0 ? "" : ", ").append(e.get(i).getKey()).append(" x").append(e.get(i).getValue());
            l.add(sb.toString());
        }
        for (Map.Entry<String, Integer> r : StatueBakeShaders.REFUSALS.entrySet())
            l.add("  shader refused: " + r.getKey());
        return l;
    }

    /** One-line bake state of one entity for the statues console. */
    public static String describe(Object entity) {
        if (!DecoEntities.hasState(entity)) return "not a statue";
        StatueState st = StatueState.of(entity);
        if (!(st.bake instanceof StatueBakeEntry be)) return "no bake entry";
        StringBuilder sb = new StringBuilder(StatueBakeEntry.STATE_NAMES[be.state]);
        if (be.reason != null) sb.append(" (").append(be.reason).append(')');
        StatueBakeCapture.Result r = be.baked != null ? be.baked : be.first;
        if (r != null) {
            for (int i = 0; i < r.n; i++) {
                sb.append(" | ").append(StatueBakeTypes.shortName(r.types[i]))
                        .append(" v=").append(r.vertices[i])
                        .append(r.infos[i].type.sortOnUpload() ? " sorted" : "");
            }
        }
        return sb.toString();
    }

    static void reset() {
        statCaptures = statBakes = statKeyChanges = statVerifies = statMismatches = statUnstable = statRejects = 0;
        lastKeyChanges = 0;
        posTotal = posExact = 0;
        statNonPositionDiffs = 0;
        statPrecisionChecks = 0;
        maxPosError = 0;
        statConflictTests = statConflictFlushes = statFlushedStatues = statJoinAppend
                = statJoinLive = statInPlaceSegDraws = statJoinFirst = statInjectFails
                = statInjected = statLate = statBlendedBatches = 0;
        statMaskInvalidations = statMaskDrops
                = statKeptTypes = 0;
        nsInPlace = nsConflict = nsEnd = nsFixed = nsFrames = nsSetup = 0;
        REJECTS.clear();
        warnLines = 0;
        // Clearing after a reset means nothing from before the disable is drawn again.
        if (disabledReason != null) {
            // A reset re-arms a bake that turned itself off.
            disabledReason = null;
            clearAll();
        }
    }
}
