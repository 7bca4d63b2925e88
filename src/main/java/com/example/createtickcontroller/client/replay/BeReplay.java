package com.example.createtickcontroller.client.replay;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HangingSignBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * Block-entity render replay.
 *
 * <p>Block entity output is captured into a {@link ReplaySnapshot} and replayed instead of rendering live once enough
 * consecutive captures agree. Static entries are relearned on block, light-section, data and render-flag events, on
 * camera movement and on a jittered revalidation timer. Classes that read per-frame state (camera, frustum), draw
 * immediately, use an unsupported format, fail during capture or keep changing without events are excluded and
 * rendered live from then on. Snapshot memory is capped and idle snapshots are swept.
 */
public final class BeReplay {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Flags reported through {@link #sense} while a block entity is being captured. */
    public static final int SENSE_CAMERA = 1;
    public static final int SENSE_FRUSTUM = 2;
    public static final int SENSE_IMMEDIATE = 4;
    static final int SENSE_FORMAT = 8;

    private static final byte LEARNING = 0;
    private static final byte STATIC = 1;

    // capture modes
    private static final int MODE_LEARN = 0;        // captures while learning or relearning
    private static final int MODE_REVALIDATE = 1;   // periodic check of a static entry
    private static final int MODE_MOVED = 2;        // check of a static entry after camera movement
    private static final int MODE_PROBE = 3;        // check of a static entry after an optimistic invalidation

    private static final long REPLAY_BASE_NS = 250;
    private static final long REPLAY_NS_PER_VERTEX = 14;
    /** Per-vertex replay cost while {@link ReplaySnapshot#bulkActive()}. */
    private static final long REPLAY_NS_PER_VERTEX_BULK = 6;
    /** Added per vertex to a capture's timing when no real render was measured. */
    private static final long RECORD_DISCOUNT_NS_PER_VERTEX = 4;
    private static final int MIN_VERTICES = 4;

    private static final long SECOND = 1_000_000_000L;
    /** Retry delays for entries judged not worth replaying, too big, or evicted. */
    private static final long TRIVIAL_RETRY_NANOS = 60 * SECOND;
    private static final long TOO_BIG_RETRY_NANOS = 60 * SECOND;
    private static final long EVICT_RETRY_NANOS = 10 * SECOND;
    private static final long UNUSED_RELEASE_NANOS = 20 * SECOND;
    /** A failing relearner backs off, so unstable entries don't burn the capture budget. */
    private static final long MAX_BACKOFF_NANOS = 30 * SECOND;

    private static final long SWEEP_PERIOD_NANOS = 2 * SECOND;
    /** Safety valve against captures piling up in a single frame. */
    private static final int CAPTURE_BUDGET_PER_FRAME = 48;
    /** Number of real live renders timed per entry for the replay-vs-live decision. */
    private static final int REAL_SAMPLES = 3;

    /**
     * Both properties must be set to something other than "false"; an unset property counts as on.
     */
    private static final boolean JVM_SIGNS = !"false".equalsIgnoreCase(System.getProperty("ctc.deco", "true"))
            && !"false".equalsIgnoreCase(System.getProperty("ctc.decoSigns", "true"));

    /** True when replay runs at all, for every class or for signs only. */
    public static volatile boolean enabled;
    /** True when every class is replayable; false means signs only (sub-mode below). */
    private static volatile boolean allClasses;
    /** Sign sub-mode, only ever true while {@code JVM_SIGNS} allows it. */
    private static volatile boolean signsOnly;

    private static volatile long revalidateNanos = 500_000_000;
    private static volatile int stableCaptures = 4;
    private static volatile int captureSpacingTicks = 3;
    private static volatile double cameraMoveSq = 4.0;
    private static volatile long memoryCapBytes = 64L << 20;
    private static volatile int maxVertices = 32768;
    private static volatile boolean autoExclude = true;
    private static volatile List<String> patterns = List.of();

    private static volatile boolean configDirty;
    private static volatile boolean offThreadDirty;
    private static final ConcurrentLinkedQueue<Runnable> OFF_THREAD = new ConcurrentLinkedQueue<>();
    private static volatile boolean resetRequested;

    // Per-frame state of the render thread.

    /** Whether replay is active for the current frame. */
    public static boolean frameActive;
    /** True while a block entity is being rendered into the recorder. */
    public static boolean capturing;
    public static boolean forwarding;
    private static int capturesThisFrame;
    private static int senseFlags;
    private static Level activeLevel;
    private static long frame;
    private static long viewFrame = -1;
    private static long nowNanos;
    private static long gameTime;
    private static boolean paused;
    private static double camX;
    private static double camY;
    private static double camZ;
    private static boolean hasTarget;
    private static long targetPos;

    private static int generation = 1;
    private static ReplayRecorder recorder;

    // Dirty tracking: a counter stamped per level section, compared with the stamp taken at capture time.

    private static final Long2LongOpenHashMap SECTION_STAMPS = new Long2LongOpenHashMap();
    private static long dirtyCounter = 1;
    private static long stampFloor;

    private static final ArrayList<Entry> TRACKED = new ArrayList<>();
    private static long totalBytes;
    private static boolean evictRequested;
    private static long nextSweepNanos;
    private static int staticNow;
    private static final Map<Class<?>, ClassInfo> CLASSES = new HashMap<>();

    public static final class Entry {
        final BlockEntity be;
        final long posLong;
        final long sectionKey;
        ClassInfo info;
        int generation;
        byte state;
        ReplaySnapshot snapshot;
        int matches;
        int failures;
        long nextCaptureNanos;
        long nextCaptureTick;
        long minLiveNanos = Long.MAX_VALUE;
        long minRealNanos = Long.MAX_VALUE;
        int realSamples;
        boolean probing;
        int probeStage;
        long probeTick;
        double moveSq;
        int light;
        long captureStamp;
        double capX;
        double capY;
        double capZ;
        long nextRevalidateNanos;
        long lastUsedNanos;
        boolean tracked;

        Entry(BlockEntity be) {
            this.be = be;
            BlockPos p = be.getBlockPos();
            this.posLong = p.asLong();
            this.sectionKey = SectionPos.asLong(p);
        }
    }

    static final class ClassInfo {
        final Class<?> type;
        boolean configExcluded;
        String learnedReason;
        boolean excluded;
        boolean sign;
        int stabilized;
        int revalidations;
        /** Revalidations that found a changed output with no trackable event — the basis of auto-exclusion. */
        int mismatches;
        int movedChecks;
        /** Camera-move checks that found a changed output. */
        int movedChanges;
        /** Invalidation events received while static. */
        int events;
        int eventsUnchanged;

        ClassInfo(Class<?> type) { this.type = type; }
    }

    private BeReplay() {
    }

    public static void configure(boolean on, int revalidateMs, int stable, int spacingTicks, double cameraMoveBlocks,
                                 int memoryMb, int maxVerts, boolean autoExcl, List<? extends String> exclusions) {
        // Floor of 50 ms; the long multiplier keeps the product from overflowing int.
        revalidateNanos = Math.max(50, revalidateMs) * 1_000_000L;
        stableCaptures = Math.max(2, stable);
        captureSpacingTicks = Math.max(1, spacingTicks);
        // Zero or a negative value disables camera-move checks, since moveSq 0 skips the distance
        // test.
        cameraMoveSq = cameraMoveBlocks <= 0 ? 0 : cameraMoveBlocks * cameraMoveBlocks;
        // The cast comes before the shift, so large sizes don't overflow int; the floor is 4 MiB.
        memoryCapBytes = (long) Math.max(4, memoryMb) << 20;
        maxVertices = Math.max(64, maxVerts);
        autoExclude = autoExcl;
        List<String> cleaned = new ArrayList<>();
        if (exclusions != null) {
            for (String e : exclusions) {
                if (e != null && !e.isBlank()) {
                    cleaned.add(e.trim());
                }
            }
        }
        patterns = List.copyOf(cleaned);
        allClasses = on;
        // The sign sub-mode keeps replay enabled even when all-class replay is off.
        enabled = on || signsOnly;
        configDirty = true;
    }

    /** Sign sub-mode: only applied while the JVM opt-in is active. */
    public static void setSignsOnly(boolean on) {
        boolean effective = on && JVM_SIGNS;
        if (effective != signsOnly) {
            signsOnly = effective;
            configDirty = true;
        }
        enabled = allClasses || signsOnly;
    }

    /** Where the sign sub-mode stands right now. */
    public static String signsState() {
        if (!JVM_SIGNS) return "off (-D)";
        return signsOnly ? (allClasses ? "on (beReplay.enabled: all classes)" : "on") : "off (config)";
    }

    public static void requestReset() { resetRequested = true; }

    private static boolean matchesPatterns(Class<?> type) {
        List<String> en = patterns;
        if (en.isEmpty()) return false;
        String full = type.getName();
        String simple = type.getSimpleName();
        for (String p : en) {
            // Prefix match on the full name, exact match on the simple name.
            if (full.startsWith(p) || simple.equals(p)) return true;
        }
        return false;
    }

    private static ClassInfo classInfo(Class<?> type) {
        ClassInfo info = CLASSES.get(type);
        if (info == null) {
            info = new ClassInfo(type);
            info.configExcluded = matchesPatterns(type);
            info.sign = type == SignBlockEntity.class || type == HangingSignBlockEntity.class;
            info.excluded = info.configExcluded;
            CLASSES.put(type, info);
        }
        return info;
    }

    private static void exclude(ClassInfo info, String reason) {
        if (info.learnedReason != null) return;
        info.learnedReason = reason;
        info.excluded = true;
        LOGGER.info("[CTC] BE replay: {} always rendered live from now on ({})", info.type.getName(), reason);
    }

    // Frame hooks.

    public static void beginFrame() {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc.level;
        boolean invalidate = false;
        // Level changed: all section stamps and snapshots are stale.
        if (level != activeLevel) {
            activeLevel = level;
            SECTION_STAMPS.clear();
            // Raising the floor above every stamp already taken makes each existing capture read
            // as dirty without keeping any section marks.
            stampFloor = ++dirtyCounter;
            invalidate = true;
        }
        if (resetRequested) {
            resetRequested = false;
            // Reset also forgets learned exclusions, so classes are judged afresh.
            CLASSES.clear();
            invalidate = true;
        }
        if (configDirty) {
            configDirty = false;
            // Pattern set changed: config exclusions are rebuilt, learned exclusions survive.
            for (ClassInfo info : CLASSES.values()) {
                info.configExcluded = matchesPatterns(info.type);
                // A config pattern removed later re-enables a class only if it never earned a
                // learned exclusion.
                info.excluded = info.configExcluded || info.learnedReason != null;
            }
            invalidate = true;
        }
        if (offThreadDirty) {
            offThreadDirty = false;
            invalidate = true;
        }
        int drained = 0;
        Runnable queued;
        // Bounded per frame so a flooding producer cannot stall one frame; the rest drains next
        // frame. Queued hooks now run on the render thread and apply directly.
        while (drained++ < 65536 && (queued = OFF_THREAD.poll()) != null) {
            queued.run();
        }
        capturesThisFrame = 0;
        // Disabled or paused (shaders, no world): clear and stay out of the way entirely.
        boolean active = enabled && level != null && !IrisShadowCompat.isShaderPackInUse();
        // Going inactive drops all snapshots, so no memory is held while disabled, paused by
        // shaders or without a level.
        if (!active && (frameActive || !TRACKED.isEmpty())) {
            invalidate = true;
        }
        if (invalidate) {
            invalidateAllNow();
        }
        frameActive = active;
        frame++;
        nowNanos = System.nanoTime();
        if (level != null) {
            gameTime = level.getGameTime();
            paused = mc.isPaused();
        }
        // statSecondStart starts at 0, so the first frame publishes at once.
        if (nowNanos - statSecondStart >= SECOND) {
            publishStats();
        }
        if (active && (evictRequested || nowNanos >= nextSweepNanos)) {
            sweep();
        }
    }

    /** Index of the current frame. */
    public static long frameIndex() { return frame; }

    private static void refreshView() {
        // Camera and target are read once per frame, however many block entities render.
        if (viewFrame == frame) return;
        viewFrame = frame;
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 p = camera.getPosition();
        camX = p.x;
        camY = p.y;
        camZ = p.z;
        HitResult hit = mc.hitResult;
        if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
            hasTarget = true;
            targetPos = bhr.getBlockPos().asLong();
        } else {
            hasTarget = false;
        }
    }

    /**
     * Called before a block entity renders. Returns true when the render was handled here (replayed, captured or
     * rendered while timing it), false when the caller must render it live.
     */
    public static boolean handle(BlockEntityRenderer<?> renderer, BlockEntity be, float partialTick,
                                 PoseStack poseStack, MultiBufferSource source, int light, int overlay) {
        // Nested renders during a capture and non-BufferSource targets go live; the nested case
        // lands in the recorder through the outer render.
        if (capturing || !(source instanceof MultiBufferSource.BufferSource)) {
            return false;
        }
        // Exact class comparison, so sign subclasses are left live in sign-only mode.
        if (!allClasses && be.getClass() != SignBlockEntity.class && be.getClass() != HangingSignBlockEntity.class) {
            return false;
        }
        // Signs with glowing text are always rendered live.
        if (be instanceof SignBlockEntity sbe
                && (sbe.getFrontText().hasGlowingText() || sbe.getBackText().hasGlowingText())) {
            return false;
        }
        Entry e = ((ReplayHolder) be).ctc$replayEntry();
        // A generation mismatch means the entry predates the last invalidateAll; prepare resets it
        // in place.
        if (e == null || e.generation != generation) {
            // Block entities outside the active level get no entry and render live.
            if (be.getLevel() != activeLevel) return false;
            e = prepare(be, e);
        }
        if (e.info.excluded || (!allClasses && !e.info.sign)) {
            cLive++;
            return false;
        }
        refreshView();
        if (hasTarget && e.posLong == targetPos) {
            // The crosshair target always renders live.
            cLive++;
            return false;
        }
        long now = nowNanos;

        if (e.state == STATIC) {
            if (light != e.light || isSectionDirty(e)) {
                // Light or section content changed since the capture: relearn.
                cInvalidations++;
                toLearning(e, now);
            } else {
                boolean moved = false;
                if (e.moveSq > 0) {
                    double dx = camX - e.capX;
                    double dy = camY - e.capY;
                    double dz = camZ - e.capZ;
                    moved = dx * dx + dy * dy + dz * dz > e.moveSq;
                }
                // A pending probe takes priority over replay. Over budget it renders live and
                // keeps its stage, so it retries on a later frame.
                if (e.probeStage > 0 && gameTime >= e.probeTick) {
                    // Pending probe after an optimistic invalidation.
                    if (capturesThisFrame < CAPTURE_BUDGET_PER_FRAME
                            && capture(e, (BlockEntityRenderer<BlockEntity>) renderer, be, partialTick, poseStack, source, light, overlay, MODE_PROBE)) {
                        return true;
                    }
                    cLive++;
                    return false;
                }
                // && binds tighter than ||, so the snapshot replays when there was no move and no
                // revalidation is due, or whenever this frame's capture budget is spent; an
                // over-budget frame falls back to replay, never to a check.
                if (!moved && now < e.nextRevalidateNanos || capturesThisFrame >= CAPTURE_BUDGET_PER_FRAME) {
                    ReplaySnapshot s = e.snapshot;
                    s.replay(poseStack.last(), source);
                    e.lastUsedNanos = now;
                    cReplayed++;
                    cReplayedVertices += s.vertexCount;
                    return true;
                }
                if (capture(e, (BlockEntityRenderer<BlockEntity>) renderer, be, partialTick, poseStack, source, light, overlay, moved ? MODE_MOVED : MODE_REVALIDATE)) {
                    return true;
                }
                cLive++;
                return false;
            }
        }

        // Learning: capture every few ticks and let the stability check decide.
        if (!paused && nowNanos >= e.nextCaptureNanos && gameTime >= e.nextCaptureTick && capturesThisFrame < CAPTURE_BUDGET_PER_FRAME) {
            if (capture(e, (BlockEntityRenderer<BlockEntity>) renderer, be, partialTick, poseStack, source, light, overlay, MODE_LEARN)) {
                return true;
            }
            cLive++;
            return false;
        }
        // Live: time a few real renders to measure the live cost used by worthReplaying.
        cLive++;
        // Only the first REAL_SAMPLES live renders since prepare are timed. Returns true because
        // the render already happened here.
        if (e.realSamples < REAL_SAMPLES) {
            long t0 = System.nanoTime();
            ((BlockEntityRenderer<BlockEntity>) renderer).render(be, partialTick, poseStack, source, light, overlay);
            e.minRealNanos = Math.min(e.minRealNanos, System.nanoTime() - t0);
            e.realSamples++;
            return true;
        }
        return false;
    }

    private static Entry prepare(BlockEntity be, Entry old) {
        Entry e = old != null ? old : new Entry(be);
        if (old == null) {
            ((ReplayHolder) be).ctc$setReplayEntry(e);
        }
        dropSnapshot(e);
        e.generation = generation;
        e.info = classInfo(be.getClass());
        e.state = LEARNING;
        e.matches = 0;
        e.failures = 0;
        e.minLiveNanos = Long.MAX_VALUE;
        e.minRealNanos = Long.MAX_VALUE;
        e.realSamples = 0;
        e.probing = false;
        e.probeStage = 0;
        e.nextCaptureTick = 0;
        // Random 0 to 250 ms delay spreads the first captures when many entries appear at once.
        e.nextCaptureNanos = nowNanos + ThreadLocalRandom.current().nextLong(250_000_000L);
        return e;
    }

    private static boolean capture(Entry e, BlockEntityRenderer<BlockEntity> renderer, BlockEntity be,
                                   float partialTick, PoseStack poseStack, MultiBufferSource source,
                                   int light, int overlay, int mode) {
        // Counted before rendering, so a capture that throws still uses budget.
        capturesThisFrame++;
        PoseStack.Pose pose = poseStack.last();
        ReplayRecorder rec = recorder;
        if (rec == null) {
            rec = recorder = new ReplayRecorder();
        }
        rec.begin(source, pose);
        senseFlags = 0;
        capturing = true;
        long t0 = System.nanoTime();
        try {
            // Identity pose: the frame pose was handed to the recorder in begin().
            renderer.render(be, partialTick, new PoseStack(), rec, light, overlay);
        } catch (RuntimeException ex) {
            boolean forwardedOutput = rec.flags != 0;
            rec.reset();
            capturing = false;
            if (forwardedOutput) {
                // Output already reached the real buffers: propagate.
                throw ex;
            }
            // Nothing was forwarded: exclude the class and render it live.
            if (e.info.learnedReason == null) {
                LOGGER.warn("[CTC] BE replay: {} failed while captured, rendered live from now on", e.info.type.getName(), ex);
            }
            // exclude keeps only the first reason given for a class.
            exclude(e.info, "erreur pendant la capture (" + ex.getClass().getSimpleName() + ")");
            dropSnapshot(e);
            e.state = LEARNING;
            return false;
        } catch (Throwable t) {
            rec.reset();
            throw t;
        } finally {
            capturing = false;
        }
        long dt = System.nanoTime() - t0;
        cCaptures++;
        cCaptureNanos += dt;

        int sense = senseFlags | (rec.flags != 0 ? SENSE_FORMAT : 0);
        int vertices = rec.vertexCount();
        // Compared before reset. When the output is unchanged, the existing snapshot is reused, so
        // nothing is allocated and totalBytes stays the same.
        boolean same = rec.sameAs(e.snapshot);
        ReplaySnapshot snap = same ? e.snapshot : rec.toSnapshot();
        rec.reset();
        // The capture wrote nothing to the real buffers, so this replay is the only output of the
        // frame; that is why every path below returns true, even when the entry is excluded or
        // dropped.
        snap.replay(pose, source); // the captured output is this frame's render
        long now = nowNanos;
        e.lastUsedNanos = now;

        if (sense != 0) {
            exclude(e.info, reasonOf(sense));
            dropSnapshot(e);
            e.state = LEARNING;
            return true;
        }
        // The oversized output was still drawn this frame; it is simply not kept, and the entry
        // retries after 60 s.
        if (vertices > maxVertices) {
            dropSnapshot(e);
            e.state = LEARNING;
            e.matches = 0;
            e.nextCaptureNanos = now + TOO_BIG_RETRY_NANOS;
            return true;
        }

        if (mode == MODE_LEARN) {
            if (same) {
                e.matches++;
                e.minLiveNanos = Math.min(e.minLiveNanos, dt);
            } else {
                // The first capture of an entry (no snapshot yet) is not counted as a failure.
                if (e.snapshot != null) {
                    e.failures++; // restless entries back off
                    cUnstable++;
                }
                e.probing = false;
                setSnapshot(e, snap);
                e.matches = 1;
                e.minLiveNanos = dt;
            }
            // Stable captures are at least 2, so at least one recapture must agree with the first.
            if (e.matches >= stableCaptures) {
                if (!worthReplaying(e, vertices)) {
                    // Not worth replaying: release the snapshot and retry much later.
                    dropSnapshot(e);
                    e.matches = 0;
                    e.nextCaptureNanos = now + TRIVIAL_RETRY_NANOS;
                    cTrivial++;
                    return true;
                }
                toStatic(e, light, now);
            } else {
                scheduleLearn(e, now);
            }
            return true;
        }

        if (mode == MODE_PROBE) {
            // Probe after an optimistic invalidation: an unchanged output keeps the entry static.
            if (same) {
                // invalidateAt sets two stages, so two unchanged probes in a row are needed; only
                // the last one counts the event as unchanged.
                if (--e.probeStage > 0) {
                    int spacing = captureSpacingTicks;
                    e.probeTick = gameTime + spacing + ThreadLocalRandom.current().nextInt(spacing + 1);
                } else {
                    e.info.eventsUnchanged++; // the output survived the event unchanged
                }
                e.light = light;
                // Refreshing the stamp and light means section marks up to now no longer count
                // against the unchanged output.
                e.captureStamp = dirtyCounter;
                return true;
            }
            // Output changed: relearn.
            e.probeStage = 0;
            setSnapshot(e, snap);
            e.state = LEARNING;
            e.matches = 1;
            e.minLiveNanos = dt;
            scheduleLearn(e, now);
            return true;
        }

        // Revalidation or camera-move check of a static entry.
        if (same) {
            e.minLiveNanos = Math.min(e.minLiveNanos, dt);
            toStatic(e, light, now);
            if (mode == MODE_MOVED) {
                e.info.movedChecks++;
            } else {
                e.info.revalidations++;
            }
            return true;
        }
        setSnapshot(e, snap);
        e.state = LEARNING;
        e.matches = 1;
        e.minLiveNanos = dt;
        if (mode == MODE_REVALIDATE) {
            cMismatches++;
            e.failures++;
            ClassInfo info = e.info;
            info.mismatches++;
            // Output that changes with no invalidation event gets auto-excluded.
            int total = info.mismatches + info.revalidations;
            // Needs at least 6 mismatches forming at least a third of all checks. For example, 6
            // mismatches exclude the class only if at most 12 revalidations succeeded.
            if (autoExclude && info.mismatches >= 6 && info.mismatches * 3 >= total) {
                exclude(info, "sortie qui change sans evenement (" + info.mismatches + "/" + total + " revalidations en echec)");
            }
        } else {
            // MODE_MOVED: a class whose output follows the camera position gets auto-excluded.
            cMovedChanges++;
            ClassInfo info = e.info;
            // movedChecks counts both outcomes, so 10 changes out of at most 20 checks exclude the
            // class.
            info.movedChecks++;
            info.movedChanges++;
            if (autoExclude && info.movedChanges >= 10 && info.movedChanges * 2 >= info.movedChecks) {
                exclude(info, "suit la position du joueur (" + info.movedChanges + "/" + info.movedChecks + " deplacements)");
            }
        }
        scheduleLearn(e, now);
        return true;
    }

    private static String reasonOf(int sense) {
        if ((sense & SENSE_IMMEDIATE) != 0) return "dessin immediat pendant le rendu";
        if ((sense & SENSE_FORMAT) != 0) return "type de rendu non reproductible (strip/fan ou format etendu)";
        if ((sense & SENSE_FRUSTUM) != 0) return "lit le frustum (culling par la camera)";
        return "lit l'orientation de la camera (billboard)";
    }

    /**
     * Whether the live render costs at least 1.5x the predicted replay. The live cost is the fastest timed real
     * render, or else the fastest capture plus a per-vertex allowance.
     */
    private static boolean worthReplaying(Entry e, int vertices) {
        // Fewer than 4 vertices is never worth replaying.
        if (vertices < MIN_VERTICES) return false;
        long replay = REPLAY_BASE_NS + (ReplaySnapshot.bulkActive() ? REPLAY_NS_PER_VERTEX_BULK : REPLAY_NS_PER_VERTEX) * vertices;
        // A measured real render is preferred; capture timing plus 4 ns per vertex is used only
        // when none was taken.
        long live = e.realSamples > 0 ? e.minRealNanos
                    : e.minLiveNanos + RECORD_DISCOUNT_NS_PER_VERTEX * vertices;
        // Integer form of live >= 1.5 x replay. For 100 vertices without bulk, replay = 250 + 14 x
        // 100 = 1650 ns, so live must reach 2475 ns; with bulk, 850 ns and 1275 ns.
        return live * 2 >= replay * 3;
    }

    private static void toStatic(Entry e, int light, long now) {
        if (e.state != STATIC) {
            // Set by toLearning on an event; the re-stabilization counts as an event that left the
            // output unchanged, not as a new stabilization.
            if (e.probing) {
                e.info.eventsUnchanged++; // relearned after an event without its output changing
            } else {
                e.info.stabilized++;
            }
            cStabilized++;
        }
        e.probing = false;
        e.state = STATIC;
        e.failures = 0;
        e.light = light;
        e.captureStamp = dirtyCounter;
        e.capX = camX;
        e.capY = camY;
        e.capZ = camZ;
        // Randomized move threshold (1x to 2x the configured distance) so entries don't recheck together.
        double moveSq = cameraMoveSq;
        // The factor scales the squared distance. With 2 blocks (moveSq 4) the threshold is 4 to
        // 8, which is 2 to about 2.83 blocks of travel.
        e.moveSq = moveSq <= 0 ? 0 : moveSq * (1.0 + ThreadLocalRandom.current().nextDouble());
        // Jittered revalidation: between 0.5 and 1.5 periods from now.
        long period = revalidateNanos;
        // nextLong needs a positive bound; configure keeps the period at 50 ms or more. At the
        // default 500 ms the next check lands 250 to 750 ms from now.
        e.nextRevalidateNanos = now + period / 2 + ThreadLocalRandom.current().nextLong(period);
    }

    private static void toLearning(Entry e, long now) {
        e.probeStage = 0;
        if (e.state == STATIC) {
            // Event on a static entry: counted per class, and the next stabilization counts as unchanged.
            e.info.events++;
            e.probing = true;
        }
        e.state = LEARNING;
        // At the default of 4 stable captures, at most 2 matches are kept, so two more agreeing
        // captures restore the static state. With 2 stable captures nothing is kept.
        int keep = Math.max(0, stableCaptures - 2);
        e.matches = e.snapshot == null ? 0 : Math.min(e.matches, keep); // keep a snapshot to diff against
        // Game-tick spacing only. Wall-clock backoff is reset, so an event never waits on an
        // earlier failure's delay.
        e.nextCaptureTick = gameTime + captureSpacingTicks;
        e.nextCaptureNanos = now;
    }

    private static void scheduleLearn(Entry e, long now) {
        int spacing = captureSpacingTicks;
        e.nextCaptureTick = gameTime + spacing + ThreadLocalRandom.current().nextInt(spacing + 1);
        if (e.failures <= 0) {
            e.nextCaptureNanos = now;
        } else {
            // The shift is capped at 7, so there is no overflow. Failures 1, 2, 3 wait 250 ms, 500
            // ms, 1 s; at 8 failures 250 ms << 7 = 32 s, which is cut to the 30 s cap.
            long backoff = 250_000_000L << Math.min(e.failures - 1, 7);
            e.nextCaptureNanos = now + Math.min(backoff, MAX_BACKOFF_NANOS);
        }
    }

    private static boolean isSectionDirty(Entry e) {
        // A section with no mark reads as fastutil's default 0, which is below any stamp. Stamps
        // older than stampFloor count as dirty even after the map was cleared.
        return e.captureStamp < stampFloor || SECTION_STAMPS.get(e.sectionKey) > e.captureStamp;
    }

    private static void setSnapshot(Entry e, ReplaySnapshot s) {
        if (e.snapshot != null) {
            totalBytes -= e.snapshot.bytes;
        }
        e.snapshot = s;
        // totalBytes sums the snapshots held by entries; the replaced snapshot is subtracted
        // first.
        totalBytes += s.bytes;
        if (!e.tracked) {
            e.tracked = true;
            TRACKED.add(e);
        }
        // Eviction is deferred to the sweep run by the next beginFrame.
        if (totalBytes > memoryCapBytes) {
            // Over the cap: the next frame runs a sweep that evicts.
            evictRequested = true;
        }
    }

    private static void dropSnapshot(Entry e) {
        if (e.snapshot != null) {
            totalBytes -= e.snapshot.bytes;
            e.snapshot = null;
        }
        // Replay needs a snapshot, so losing it demotes a static entry.
        if (e.state == STATIC) {
            e.state = LEARNING;
        }
    }

    private static void sweep() {
        long now = nowNanos;
        nextSweepNanos = now + SWEEP_PERIOD_NANOS;
        evictRequested = false;
        int statics = 0;
        int w = 0;
        for (int i = 0; i < TRACKED.size(); i++) {
            Entry e = TRACKED.get(i);
            // An entry is kept only with a snapshot, the current generation, a live block entity
            // in the active level, and use within the last 20 s.
            boolean keep = e.snapshot != null && e.generation == generation && !e.be.isRemoved()
                    && e.be.getLevel() == activeLevel && now - e.lastUsedNanos < UNUSED_RELEASE_NANOS;
            if (keep) {
                // In-place compaction keeps order; the tail is then removed from the end.
                TRACKED.set(w++, e);
                if (e.state == STATIC) statics++;
            } else {
                dropSnapshot(e);
                e.tracked = false;
            }
        }
        for (int i = TRACKED.size() - 1; i >= w; i--) {
            TRACKED.remove(i);
        }
        if (totalBytes > memoryCapBytes) {
            // Evicts the least recently used first, down to 80% of the cap; 64 MiB drops to about
            // 51.2 MiB.
            ArrayList<Entry> byAge = new ArrayList<>(TRACKED);
            byAge.sort(Comparator.comparingLong(x -> x.lastUsedNanos));
            long target = memoryCapBytes * 8 / 10;
            for (Entry e : byAge) {
                if (totalBytes <= target) break;
                // Keeps staticNow in step with the evicted static entries.
                if (e.state == STATIC) statics--;
                dropSnapshot(e);
                e.matches = 0;
                e.nextCaptureNanos = now + EVICT_RETRY_NANOS;
                cEvicted++;
            }
            TRACKED.removeIf(x -> {
                if (x.snapshot == null) { x.tracked = false; return true; }
                return false;
            });
        }
        staticNow = statics;
    }

    private static void invalidateAllNow() {
        // The bump forces every entry, tracked or not, through prepare on its next render.
        generation++;
        for (int i = 0; i < TRACKED.size(); i++) {
            Entry e = TRACKED.get(i);
            if (e.snapshot != null) {
                // totalBytes is reset to 0 below, so the bytes are not subtracted one by one.
                e.snapshot = null;
            }
            e.state = LEARNING;
            e.tracked = false;
        }
        TRACKED.clear();
        totalBytes = 0;
        staticNow = 0;
        ReplayRecorder.clearSupportCache();
    }

    /** Render thread: immediate. Other threads: applied at the next frame. */
    public static void invalidateAll() {
        if (RenderSystem.isOnRenderThread()) {
            invalidateAllNow();
        } else {
            offThreadDirty = true;
        }
    }

    // Invalidation hooks.

    /** Marks a level section dirty; static entries in it relearn on their next render. */
    public static void onLightSectionDirty(int sx, int sy, int sz) {
        if (!enabled) return;
        if (!RenderSystem.isOnRenderThread()) {
            // Queued and replayed from beginFrame, where enabled is checked again.
            OFF_THREAD.add(() -> onLightSectionDirty(sx, sy, sz));
            return;
        }
        // Only skips in sign-only mode with nothing tracked; in all-class mode marks are always
        // recorded.
        if (nothingTracked()) return;
        SECTION_STAMPS.put(SectionPos.asLong(sx, sy, sz), ++dirtyCounter);
        // Caps the map at 262144 sections. Clearing it and raising the floor makes every static
        // entry relearn once instead of missing a mark.
        if (SECTION_STAMPS.size() > 256 * 1024) {
            SECTION_STAMPS.clear();
            stampFloor = ++dirtyCounter;
        }
    }

    // Scratch position for the 3x3x3 neighborhood below. Render thread only.
    private static final BlockPos.MutableBlockPos SCRATCH = new BlockPos.MutableBlockPos();

    /**
     * Client block change. Same-state changes invalidate only the block itself (optimistically); real state changes
     * invalidate every block entity in the surrounding 3x3x3 box.
     */
    public static void onBlockChanged(BlockPos pos, Object oldState, Object newState) {
        if (!enabled) return;
        if (!RenderSystem.isOnRenderThread()) {
            // The caller's position may be mutable: copy it before queueing.
            BlockPos fixed = pos.immutable();
            OFF_THREAD.add(() -> onBlockChanged(fixed, oldState, newState));
            return;
        }
        if (nothingTracked()) return;
        Level level = activeLevel;
        if (level == null) return;
        // Reference comparison: the same state object counts as a same-state change.
        if (oldState == newState) {
            invalidateAt(level, pos, true);
            return;
        }
        // Neighbors may read the changed block when rendering.
        int x = pos.getX(); int y = pos.getY(); int z = pos.getZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // SCRATCH is reused for every neighbour; invalidateAt only looks it up and
                    // must not keep it.
                    invalidateAt(level, SCRATCH.set(x + dx, y + dy, z + dz), false);
                }
            }
        }
    }

    private static void invalidateAt(Level level, BlockPos pos, boolean optimistic) {
        if (!level.isLoaded(pos)) return;
        BlockEntity be = level.getChunkAt(pos).getBlockEntities().get(pos);
        if (be == null) return;
        Entry e = ((ReplayHolder) be).ctc$replayEntry();
        if (e == null || e.generation != generation) return;
        if (e.state == STATIC) {
            cInvalidations++;
        }
        // Optimistic: keep replaying the snapshot and schedule probe captures instead of relearning (not for signs).
        if (optimistic && !e.info.sign && e.state == STATIC && e.snapshot != null) {
            // An event is counted once per probe round, however many arrive before it ends.
            if (e.probeStage == 0) {
                e.info.events++;
            }
            e.probeStage = 2;
            e.probeTick = gameTime + 1;
            return;
        }
        toLearning(e, nowNanos);
    }

    /** A block entity's render-relevant flags changed: its entry relearns. */
    public static void onRenderFlagChanged(BlockEntity be) {
        if (!enabled || be == null) return;
        if (!RenderSystem.isOnRenderThread()) {
            OFF_THREAD.add(() -> onRenderFlagChanged(be));
            return;
        }
        Entry e = ((ReplayHolder) be).ctc$replayEntry();
        if (e != null && e.generation == generation) {
            if (e.state == STATIC) {
                cInvalidations++;
            }
            toLearning(e, nowNanos);
        }
    }

    /**
     * The block entity at {@code pos} changed. Render thread only; other threads are ignored.
     *
     * @param dataSync whether the invalidation is handled optimistically
     */
    public static void onBlockEntityChanged(BlockPos pos, boolean dataSync) {
        // Off-thread calls are dropped here, not queued like the other hooks.
        if (!enabled || !RenderSystem.isOnRenderThread() || nothingTracked()) return;
        Level level = activeLevel;
        if (level == null) return;
        invalidateAt(level, pos, dataSync);
    }

    private static boolean nothingTracked() {
        return !allClasses && TRACKED.isEmpty();
    }

    /** Called while capturing when the rendered block entity touches per-frame state. */
    public static void sense(int flag) {
        senseFlags |= flag;
    }

    // ==================================================================
    // Statistics
    // ==================================================================
    private static long statSecondStart;
    private static int cReplayed;
    private static int cLive;
    private static int cCaptures;
    private static int cInvalidations;
    private static int cMismatches;

    private static int cStabilized;
    private static int cTrivial;
    private static int cEvicted;
    private static int cMovedChanges;
    private static int cUnstable;
    private static long cReplayedVertices;
    private static long cCaptureNanos;
    /**
     * Layout: replayed, live, captures, invalidations, mismatches, stabilized, trivial, evicted,
     * movedChanges, unstable, staticNow.
     */
    private static volatile int[] lastSecond = new int[11];
    private static volatile long lastSecondVertices;
    private static volatile long lastSecondCaptureNanos;

    private static void publishStats() {
        statSecondStart = nowNanos;
        // A fresh array each second, so readers on other threads see one consistent set.
        lastSecond = new int[] {cReplayed, cLive, cCaptures, cInvalidations, cMismatches,
                cStabilized, cTrivial, cEvicted, cMovedChanges, cUnstable, staticNow};
        lastSecondVertices = cReplayedVertices;
        lastSecondCaptureNanos = cCaptureNanos;
        cReplayed = cLive = cCaptures = cInvalidations = cMismatches = 0;
        cStabilized = cTrivial = cEvicted = cMovedChanges = cUnstable = 0;
        cReplayedVertices = cCaptureNanos = 0;
    }

    public static List<String> statusLines() {
        List<String> out = new ArrayList<>();
        int[] s = lastSecond;
        boolean shaders = IrisShadowCompat.isShaderPackInUse();
        out.add("Cache de rendu des BE (replay): "
                + (enabled ? (shaders ? "ACTIVE mais en pause (shaders Iris)" : "ACTIVE") : "DESACTIVE"));
        out.add(String.format("Par seconde: %d rejoues (%d sommets), %d en direct, %d captures (%.2f ms)",
                s[0], lastSecondVertices, s[1], s[2], lastSecondCaptureNanos / 1e6));
        out.add(String.format("Par seconde: %d invalidations (evenements), %d ecarts a la revalidation, "
                        + "%d changements apres deplacement, %d instables, %d stabilises, %d trop simples, %d evinces",
                s[3], s[4], s[8], s[9], s[5], s[6], s[7]));
        out.add(String.format("BE statiques: %d | instantanes: %d | memoire: %.1f / %d Mo",
                s[10], TRACKED.size(), totalBytes / 1.048576e6, memoryCapBytes >> 20));
        int learned = 0;
        List<String> lines = new ArrayList<>();
        for (ClassInfo info : CLASSES.values()) {
            if (info.learnedReason != null) {
                learned++;
                // HashMap order, so which 8 classes are listed is arbitrary.
                if (lines.size() < 8) {
                    lines.add(" - " + info.type.getSimpleName() + ": " + info.learnedReason);
                }
            }
        }
        out.add("Classes exclues automatiquement: " + learned + (learned > lines.size() ? " (8 premieres)" : ""));
        out.addAll(lines);
        List<ClassInfo> ev = new ArrayList<>(CLASSES.values());
        ev.removeIf(i -> i.events == 0);
        ev.sort((a, b) -> Integer.compare(b.events, a.events));
        if (!ev.isEmpty()) {
            StringBuilder sb = new StringBuilder("Invalidations par evenement (total, dont revenues identiques): ");
            for (int i = 0; i < Math.min(6, ev.size()); i++) {
                ClassInfo info = ev.get(i);
                if (i > 0) sb.append(", ");
                sb.append(info.type.getSimpleName()).append(' ').append(info.events)
                        .append(" (").append(info.eventsUnchanged).append(')');
            }
            out.add(sb.toString());
        }
        List<ClassInfo> top = new ArrayList<>(CLASSES.values());
        top.removeIf(i -> i.stabilized == 0);
        top.sort((a, b) -> Integer.compare(b.stabilized, a.stabilized));
        if (!top.isEmpty()) {
            StringBuilder sb = new StringBuilder("Classes stabilisees (total): ");
            for (int i = 0; i < Math.min(6, top.size()); i++) {
                ClassInfo info = top.get(i);
                if (i > 0) sb.append(", ");
                sb.append(info.type.getSimpleName()).append(' ').append(info.stabilized)
                        .append(" (ecarts ").append(info.mismatches).append(')');
            }
            out.add(sb.toString());
        }
        return out;
    }
}
