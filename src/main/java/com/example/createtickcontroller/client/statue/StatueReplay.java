/*
 * Decides, for each static statue render, whether to draw the statue from a recorded vertex
 * capture instead of running its entity renderer. beginFrame checks the switches, stores the
 * camera position and the world buffer source, and resets the per-frame budgets. onRender then
 * drives each statue's StatueReplayEntry through a capture, a confirming capture, install, and
 * replays with scheduled self-checks. While a capture runs, the hook entry points (redirect,
 * worldGetBufferHead/Return, worldFlush, onBeginVertex, onBannerPatterns) report buffer activity
 * to the static recorder. The replay path writes straight into BufferBuilder memory through
 * accessors and reflected handles. All of this shares static state, so calls are expected on the
 * render thread between beginFrame and endFrame, and clearAll raises the generation so every
 * stored key goes stale.
 */
package com.example.createtickcontroller.client.statue;

import com.example.createtickcontroller.client.IrisShadowCompat;
import com.example.createtickcontroller.client.irisbatch.CompositeShardsDuck;
import com.example.createtickcontroller.mixin.client.StatueBakeDataAccessor;
import com.example.createtickcontroller.mixin.client.StatueBakeEntityRendererInvoker;
import com.example.createtickcontroller.mixin.client.StatueBakeTextureShardAccessor;
import com.example.createtickcontroller.mixin.client.StatueBufferBuilderAccessor;
import com.example.createtickcontroller.mixin.client.StatueByteBufferBuilderAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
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
 * Record and replay for the static renders of the Straw Statues.
 *
 * <p>A static statue's render is captured into a recorder, captured a second
 * time after a short delay and, if both captures match, installed. Later
 * frames append the recorded vertices, rebased to the camera, straight into
 * the world buffers instead of running the renderer. Any change of the
 * statue's inputs (entity data, equipment, texture, position, rotation,
 * light) drops the recording, and periodic self-checks compare a fresh
 * capture (or a live render) with it.
 *
 * <p>Under Iris the replay writes into Iris's extended vertex formats, either
 * by copying the recorded bytes or, for vertex-by-vertex writes, through the
 * builder API; Iris and Sodium are only supported in the versions checked
 * below.
 */
public final class StatueReplay {
    /**
     * Holds only static members; the private constructor keeps the class from being instantiated.
     */
    private StatueReplay() {}

    static final Logger LOGGER = LoggerFactory.getLogger("CTC");

    // A system property counts as on unless it is set to "false".
    @SuppressWarnings("SameParameterValue")
    private static boolean on(String key) {
        // Only the exact word "false" in any letter case turns a key off: an absent property takes
        // the default "true" and counts as on, "FALSE" is off, and "no" or "0" still count as on.
        return !"false".equalsIgnoreCase(System.getProperty(key, "true"));
    }

    /**
     * Runtime switch read by beginFrame and onShadow; while it is false, beginFrame drops every
     * held record and replay stays off.
     */
    public static boolean configEnabled = true;
    // Shadow pass replay: installed records are replayed under Iris's shadow
    // modelview (ShadowRenderer.MODELVIEW) when the pose is exactly
    // MODELVIEW * translation to the statue.
    public static boolean shadowEnabled = true;
    /**
     * Launch switch for the shadow replay, parsed the same way as on(): only "false" turns it off.
     */
    private static final boolean JVM_SHADOW =
            !"false".equalsIgnoreCase(System.getProperty("ctc.statueReplayShadow", "true"));
    /**
     * Null when the shadow renderer class or its static field cannot be resolved; onRender then
     * never takes the shadow branch.
     */
    private static final MethodHandle SHADOW_MODELVIEW = shadowModelView();

    /**
     * Looks the class up by name so the code also loads without Iris; any failure, such as
     * ClassNotFoundException or NoSuchFieldException, gives null.
     */
    private static MethodHandle shadowModelView() {
        try {
            Class<?> c = Class.forName("net.irisshaders.iris.shadows.ShadowRenderer");
            return MethodHandles.publicLookup()
                    .findStaticGetter(c, "MODELVIEW", Matrix4f.class);
        } catch (Throwable t) {
            return null;
        }
    }

    // Transform applied to replayed vertices during a shadow replay, null otherwise.
    private static Matrix4f XF;
    /**
     * Scratch matrix reused by onShadow for the expected shadow pose, so no matrix is allocated
     * per shadow render.
     */
    private static final Matrix4f XF_POSE = new Matrix4f();
    // Shadow pass diagnostics: replays served, statues not ready, pose mismatches.
    static long statShadowReplays, statShadowNotReady, statShadowPose;

    // Relaxed translucent mode: translucent chunks are replayed without the
    // alpha proof. A change of the mode clears every record.
    public static boolean translucentRelaxed = true;
    /**
     * Launch half of relaxed(); parsed like on(), so it is on unless the property is "false".
     */
    private static final boolean JVM_RELAXED =
            !"false".equalsIgnoreCase(System.getProperty("ctc.statueTranslucentRelaxed", "true"));
    /**
     * Starts true to match both defaults; beginFrame compares it with relaxed() to notice a flip
     * and then drops every record.
     */
    private static boolean lastRelaxed = true;

    /**
     * Both the runtime flag and the launch property must be on for translucent chunks to skip the
     * alpha proof.
     */
    static boolean relaxed() { return translucentRelaxed && JVM_RELAXED; }

    // Launch arguments that switch the replay off.
    private static final boolean JVM =
            on("ctc.statues") && on("ctc.statueReplay");

    // The only Iris and Sodium versions the replay runs with.
    private static final String IRIS_SUPPORTED = "1.8.14-beta.1+mc1.21.1";
    /**
     * Null when the mod is not loaded or the mod list cannot be read, which modVersion turns into
     * null.
     */
    private static final String IRIS_VERSION = modVersion("iris");
    private static final String SODIUM_SUPPORTED = "0.8.13+mc1.21.1";
    private static final String SODIUM_VERSION = modVersion("sodium");
    /**
     * True when Sodium is absent or its version string equals the supported one exactly; any other
     * version makes refusal reject pushed chunks.
     */
    private static final boolean SODIUM_OK =
            SODIUM_VERSION == null || SODIUM_SUPPORTED.equals(SODIUM_VERSION);
    /**
     * True when Iris is absent or matches exactly; when false, beginFrame pauses the whole replay
     * and isWorldWrapper rejects every wrapper.
     */
    private static final boolean IRIS_OK =
            IRIS_VERSION == null || IRIS_SUPPORTED.equals(IRIS_VERSION);

    // Mods that change entity models or textures outside what a recording
    // can see; with one of them installed the replay stays off.
    private static final String BLOCKING_MOD = detectBlockingMod();

    /**
     * Returns the first loaded id from the fixed list, checked in order; null when none is loaded,
     * when ModList.get() gives null, or when the lookup throws.
     */
    private static String detectBlockingMod() {
        try {
            ModList list = ModList.get();
            for (String id : new String[] {"entity_model_features", "entity_texture_features",
                    "figura"}) {
                if (list != null && list.isLoaded(id)) return id;
            }
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads the version from the mod's container; any throw, for example when the mod list is not
     * yet available, counts as absent.
     */
    private static String modVersion(String id) {
        try {
            return ModList.get().getModContainerById(id)
                    .map(c -> c.getModInfo().getVersion().toString())
                    .orElse(null);
        } catch (Throwable t) {
            return null;
        }
    }

    // Iris's private BufferBuilder fields, reached by reflection; null when
    // the field is missing or has another type.
    private static final MethodHandle SKIP_SETTER = irisField("skipEndVertexOnce", true);
    private static final MethodHandle EXTENDING_GETTER = irisField("extending", false);
    private static final MethodHandle SKIP_GETTER = irisField("skipEndVertexOnce", false);
    /**
     * Vertex count and offsets handles are read only by irisVertexCount and copyQuads; a missing
     * one makes copyQuads fall back to emulation.
     */
    private static final MethodHandle COUNT_GET = bbHandle("iris$vertexCount", int.class, false);
    private static final MethodHandle COUNT_SET = bbHandle("iris$vertexCount", int.class, true);
    private static final MethodHandle OFFSETS_GET = bbHandle("vertexOffsets", long[].class, false);
    /**
     * Handle to the builder's private endLastVertex, used by copyQuads to close the open vertex
     * before raw bytes are appended.
     */
    private static final MethodHandle END_LAST = endLastVertex();
    // Opt-in copy of whole quads for vertex-by-vertex chunks (see copyQuads).
    private static final boolean COPY_QUADS =
            on("ctc.statueReplay.copyQuads");

    // Iris's current pipeline, compared per frame to notice shader pack changes.
    private static final MethodHandle IRIS_PIPELINE = irisPipeline();

    /**
     * Set once by disable with the first reason; while non null, beginFrame drops every record and
     * onShadow refuses.
     */
    static String disabledReason;               // non null: off for the session.
    /**
     * Null only while the replay runs for the current frame; state() shows it otherwise.
     */
    private static String pauseReason = "not started";

    /**
     * Tested once, on the first beginFrame that reaches the self-test; refusal refuses
     * extended-format chunks unless it is 1.
     */
    private static int pushHook;                // 0 untested, 1 beginVertex hook works, -1 missing.

    /** Entity-loop buffer source, only shown in the diagnostics here. */
    public static MultiBufferSource loopBuffer;
    /** Recorder of the capture in progress, null otherwise. */
    public static StatueReplayRecorder recorder;
    /** The world source and the render's buffer while a capture runs. */
    private static MultiBufferSource recordWorld, recordBuffer;
    /**
     * Buffer passed to the onRender call now running; record uses it as recordBuffer and as the
     * real target of an observing render.
     */
    private static MultiBufferSource curBuffer;

    // Frame state, set by beginFrame and endFrame around a level render.
    private static boolean inFrame;
    /**
     * Copied by beginFrame; replay and compareLive subtract it from the entry's origin, and
     * onShadow swaps it for the main camera position during a shadow replay.
     */
    private static double camX, camY, camZ;
    /**
     * The frame's world buffer source; onRender leaves any render into another source, other than
     * Iris's wrapper of it, to the normal path.
     */
    private static MultiBufferSource world;
    /**
     * Compared by identity in syncWorldState; a new level or pipeline object drops every record.
     */
    private static Object lastLevel, lastPipeline;
    // Part of every key; raised by clearAll so that old keys never match.
    private static long generation = 1;
    /**
     * Reset each beginFrame; they bound captures, verifies and live checks to 3, 2 and 1 per
     * frame.
     */
    private static int capturesThisFrame, verifiesThisFrame, liveThisFrame;
    /**
     * Frame counter; (++frame & 63) == 0 makes every 64th beginFrame run evict.
     */
    private static int frame;
    // Consumers of the recorded getBuffer calls, reused per replay.
    private static VertexConsumer[] ret = new VertexConsumer[32];
    /**
     * Entries installed at least once; the listed flag keeps each entry in it once, and entries
     * that stop being ready stay in the list until evict or clearAll drops them.
     */
    private static final List<StatueReplayEntry> READY = new ArrayList<>();
    private static final int CAPTURE_BUDGET = 3;
    private static final int VERIFY_BUDGET = 2;
    /**
     * 0.4 s minimum between the first capture and the confirming one.
     */
    private static final long CONFIRM_NANOS = 400000000L;
    /**
     * A self-check is due 3 s plus up to 4 s of random spread after install or the previous check,
     * so between 3 and 7 s.
     */
    private static final long VERIFY_MIN_NANOS = 3000000000L;
    private static final long VERIFY_SPREAD_NANOS = 4000000000L;
    /**
     * Installed entries unseen for 30 s are uninstalled by evict; refused entries wait 60 s before
     * a new capture.
     */
    private static final long EVICT_NANOS = 30000000000L;
    private static final long RETRY_NANOS = 60000000000L;
    /**
     * First back-off of an unstable entry, 5 s, doubled by unstable for each further unstable
     * result.
     */
    private static final long UNSTABLE_BASE_NANOS = 5000000000L;
    /**
     * Cap on the bytes held by records plus their position arrays, 128 MiB; above it FRESH entries
     * are not captured and install refuses.
     */
    private static final long MAX_BYTES = 134217728L;
    /**
     * After this many self-check differences in total, mismatch turns the replay off for the
     * session.
     */
    private static final int MAX_MISMATCHES = 50;
    /**
     * Largest position difference, in blocks, that a live check accepts before turning the replay
     * off.
     */
    private static final double PRECISION_LIMIT = 0.001;
    private static final EquipmentSlot[] SLOTS = EquipmentSlot.values();
    /**
     * Empty slot array for non-living entities, so updateKey's slot loop runs zero times and never
     * reads the living reference.
     */
    private static final EquipmentSlot[] NO_SLOTS = new EquipmentSlot[0];

    // Statistics for the status lines.
    static long statReplays, statReplayVerts, statCaptures, statInstalls, statKeyChanges, statVerifies,
            statMismatches, statUnstable, statRejects, statEmulatedVerts, statCopiedQuadVerts, statRelaxed,
            statMaskInvalidations, statLiveChecks, statLiveDiffs, statTangentDiffs;
    /**
     * posExact and posTotal count the bit-identical and all compared positions from live checks;
     * nsReplay sums the time spent in replay.
     */
    static long posExact, posTotal, statFallbacks, nsReplay, statFrames;
    static double maxPosError;
    static long cpuBytes;
    static int lastReplayed, replayedThisFrame, lastExtending;
    /**
     * Counts per refusal reason; reject stops adding new reasons after 64 distinct keys.
     */
    static final Map<String, Integer> REJECTS = new HashMap<>();
    // Renders left to the normal path, by reason (see statusLines).
    static final long[] SKIPS = new long[7];
    /**
     * First example of each kind, kept for the status line until reset.
     */
    static String badPose, otherSource;

    /**
     * Only a boolean field qualifies; setAccessible plus unreflect gives a handle that ignores the
     * field's private access, and any failure gives null.
     */
    private static MethodHandle irisField(String name, boolean setter) {
        try {
            Field f = BufferBuilder.class.getDeclaredField(name);
            if (f.getType() != boolean.class) return null;
            f.setAccessible(true);
            return setter ? MethodHandles.lookup().unreflectSetter(f)
                    : MethodHandles.lookup().unreflectGetter(f);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Same lookup as irisField for any type; the field's type must equal the given class exactly,
     * so for example an Integer field does not match int.class.
     */
    private static MethodHandle bbHandle(String name, Class<?> type, boolean setter) {
        try {
            Field f = BufferBuilder.class.getDeclaredField(name);
            if (f.getType() != type) return null;
            f.setAccessible(true);
            return setter ? MethodHandles.lookup().unreflectSetter(f)
                    : MethodHandles.lookup().unreflectGetter(f);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Null when the method is missing or cannot be made accessible.
     */
    private static MethodHandle endLastVertex() {
        try {
            Method m = BufferBuilder.class.getDeclaredMethod("endLastVertex");
            m.setAccessible(true);
            return MethodHandles.lookup().unreflect(m);
        } catch (Throwable t) {
            return null;
        }
    }

    // Iris's vertex count of the builder, -1 when it cannot be read.
    static int irisVertexCount(Object b) {
        if (COUNT_GET == null) return -1;
        try { return (int) COUNT_GET.invoke(b); } catch (Throwable t) { return -1; }
    }

    // Iris.getPipelineManager().getPipelineNullable() as one handle returning Object.
    private static MethodHandle irisPipeline() {
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Method pm = iris.getMethod("getPipelineManager");
            Method get = pm.getReturnType().getMethod("getPipelineNullable");
            MethodHandle a = MethodHandles.publicLookup().unreflect(pm);
            MethodHandle b = MethodHandles.publicLookup().unreflect(get);
            return MethodHandles.filterReturnValue(a, b)
                    .asType(MethodType.methodType(Object.class));
        } catch (Throwable t) {
            return null;
        }
    }

    // The level renderer's own buffer source, for the diagnostics.
    private static Object levelSource() {
        try {
            Field f = LevelRenderer.class
                    .getDeclaredField("renderBuffers");
            f.setAccessible(true);
            return ((RenderBuffers)
                    f.get(Minecraft.getInstance().levelRenderer)).bufferSource();
        } catch (Throwable t) {
            return null;
        }
    }

    // Iris's wrapper around the world buffer source and its getOriginal(),
    // resolved on first sight.
    private static final String IRIS_WRAPPER = "net.irisshaders.iris.layer.BufferSourceWrapper";
    /**
     * Resolved from the first object whose class name matches; until then every call checks the
     * name again.
     */
    private static Class<?> wrapperClass;
    private static MethodHandle wrapperOriginal;

    /**
     * True only when the buffer is exactly the wrapper class and its getOriginal() returns the
     * same world object. A first buffer that is not the wrapper caches nothing, so a later wrapper
     * can still be resolved.
     */
    static boolean isWorldWrapper(Object buffer, Object world) {
        if (buffer == null || world == null || !IRIS_OK) return false;
        Class<?> c = buffer.getClass();
        if (wrapperClass == null) {
            if (!IRIS_WRAPPER.equals(c.getName())) return false;
            try {
                wrapperOriginal = MethodHandles.publicLookup()
                        .findVirtual(c, "getOriginal", MethodType.methodType(MultiBufferSource.class))
                        .asType(MethodType.methodType(Object.class, Object.class));
                wrapperClass = c;
            } catch (Throwable t) {
                return false;
            }
        }
        // Class identity after resolution, so subclasses and other classes are rejected without a
        // name compare.
        if (c != wrapperClass) return false;
        // invokeExact needs the (Object)Object type made by asType; a throw from the call counts
        // as not a world wrapper.
        try { return wrapperOriginal.invokeExact(buffer) == world; } catch (Throwable t) { return false; }
    }

    static boolean irisSupported() { return IRIS_OK; }

    // Warnings are capped so the log stays bounded.
    private static int warnLines;

    /**
     * At most 30 warnings are logged until reset sets the counter back to zero; later ones are
     * dropped silently.
     */
    static void warn(String msg) {
        if (warnLines < 30) {
            warnLines++;
            LOGGER.warn("[CTC] Straw Statues replay: {}", msg);
        }
    }

    /**
     * Each early return leaves inFrame false, so onRender counts those renders under SKIPS[0] and
     * lets them draw normally. The order matters: the off states drop records before the checks
     * that only pause.
     */
    public static void beginFrame(Camera camera) {
        inFrame = false;
        if (!configEnabled || !JVM || disabledReason != null) {
            pauseReason = !JVM ? "off (-D)" : disabledReason != null
                    ? "OFF for the session: " + disabledReason : "off (config)";
            // Clears only while something is held, so a disabled replay does not raise the
            // generation every frame.
            if (!READY.isEmpty() || cpuBytes != 0) clearAll();
            return;
        }
        if (BLOCKING_MOD != null) {
            pauseReason = "off (" + BLOCKING_MOD + " installed)";
            return;
        }
        if (!IRIS_OK) {
            pauseReason = "off (Iris " + IRIS_VERSION + " is not " + IRIS_SUPPORTED + ")";
            return;
        }
        if (!RenderSystem.isOnRenderThread()) {
            pauseReason = "paused (thread)";
            return;
        }
        // World and pipeline changes are checked before the camera and budgets are set, so a frame
        // on a new level starts without stale records.
        Minecraft mc = Minecraft.getInstance();
        syncWorldState(mc);
        // Runs once per session; later frames keep the first result.
        if (pushHook == 0) {
            pushHook = pushSelfTest() ? 1 : -1;
        }
        boolean rel = relaxed();
        // Records were proven under the other translucent rule, so all of them are dropped and the
        // bake is told as well.
        if (rel != lastRelaxed) {
            lastRelaxed = rel;
            clearAll();
            StatueBake.relaxedChanged();
        }
        Vec3 c = camera.getPosition();
        camX = c.x;
        camY = c.y;
        camZ = c.z;
        // Fetched each frame; onRender compares render buffers with it by identity.
        world = mc.renderBuffers().bufferSource();
        liveThisFrame = verifiesThisFrame = capturesThisFrame = 0;
        // Keeps the finished frame's replay count for the status line before the counter restarts.
        lastReplayed = replayedThisFrame;
        replayedThisFrame = 0;
        statFrames++;
        if ((++frame & 63) == 0) evict(System.nanoTime());
        pauseReason = null;
        inFrame = true;
    }

    // A level change or an Iris pipeline change invalidates every record.
    private static void syncWorldState(Minecraft mc) {
        if (mc.level != lastLevel) {
            clearAll();
            lastLevel = mc.level;
        }
        if (IRIS_PIPELINE != null) {
            Object p;
            try {
                // invokeExact with no arguments and an Object result matches the handle built by
                // irisPipeline; a throw is treated as no pipeline.
                p = IRIS_PIPELINE.invokeExact();
            } catch (Throwable t) {
                p = null;
            }
            // Compared by identity; a reload that returns a new pipeline object, or a change to or
            // from null, drops every record.
            if (p != lastPipeline) {
                lastPipeline = p;
                clearAll();
            }
        }
    }

    /**
     * After this, onRender leaves statue renders to the normal path, apart from the Iris shadow
     * branch.
     */
    public static void endFrame() {
        inFrame = false;
    }

    public static void onShadersReloaded() {
        clearAll();
    }

    /**
     * Setting lastLevel to null makes the next syncWorldState see any level as new and clear
     * again.
     */
    public static void releaseLevel() {
        clearAll();
        lastLevel = null;
    }

    // Checks once whether the beginVertex hook reports a vertex-by-vertex
    // write: one addVertex on a scratch builder must be counted once.
    private static boolean pushSelfTest() {
        ByteBufferBuilder bytes = null;
        try {
            bytes = new ByteBufferBuilder(256);
            BufferBuilder b = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION);
            StatueReplayRecorder t = new StatueReplayRecorder();
            t.trackForTest(b);
            recorder = t;            // only for the beginVertex callback.
            try {
                b.addVertex(0, 0, 0);
            } finally {
                recorder = null;
            }
            boolean ok = t.nonPushOf(b) == 1;
            if (!ok) {
                LOGGER.info("[CTC] Straw Statues replay: beginVertex hook not active, "
                        + "shader-pack buffers will not be replayed");
            }
            return ok;
        } catch (Throwable t) {
            return false;
        } finally {
            if (bytes != null) try { bytes.close(); } catch (Throwable t) { /* ignored */ }
        }
    }

    /**
     * Forwards the builder to the active recorder; with no capture running the call does nothing.
     */
    public static void onBeginVertex(Object builder) {
        StatueReplayRecorder r = recorder;
        if (r != null) r.onBeginVertex(builder);
    }

    /** While a capture runs, getBuffer on the world source returns the
     *  recorder's consumer; null otherwise. */
    public static VertexConsumer redirect(Object worldObj, RenderType type) {
        StatueReplayRecorder r = recorder;
        if (r == null || worldObj != recordWorld || r.isObserver()) return null;
        return r.getBufferDirect(type, recordBuffer != recordWorld);
    }

    /** Start of a world getBuffer call while an observing recorder runs. */
    public static void worldGetBufferHead(Object src) {
        StatueReplayRecorder r = recorder;
        if (r == null || !r.isObserver() || src != recordWorld) return;
        r.head();
    }

    /** Result of a world getBuffer call, passed to an observing recorder;
     *  an Iris-wrapped type is reported as its inner type. */
    public static void worldGetBufferReturn(Object src, RenderType type, VertexConsumer vc) {
        StatueReplayRecorder r = recorder;
        if (r == null || !r.isObserver() || src != recordWorld) return;
        RenderType t = type;
        boolean direct = true;
        if (recordBuffer != recordWorld) {
            RenderType u = unwrapEntity(type);
            if (u != null) { t = u; direct = false; }
        } else {
            direct = false;
        }
        r.observed(t, direct, vc);
    }

    // A flush of the world buffers during a capture fails the capture.
    public static void worldFlush(Object src) {
        StatueReplayRecorder r = recorder;
        if (r == null || r.isObserver() || src != recordWorld) return;
        if (r.fail == null) r.fail = "world buffers flushed during the render";
    }

    // Banner patterns are not replayed under Iris.
    public static void onBannerPatterns() {
        StatueReplayRecorder r = recorder;
        if (r != null && IRIS_VERSION != null && r.fail == null) {
            r.fail = "banner patterns under Iris";
        }
    }

    // Iris's OuterWrappedRenderType and its unwrap(), resolved on first sight.
    private static final String OUTER_WRAPPED = "net.irisshaders.iris.layer.OuterWrappedRenderType";
    private static Class<?> outerClass;
    private static MethodHandle outerUnwrap;

    /**
     * Returns the inner type of Iris's wrapped render type, or null for any other class or when
     * the call fails; the class and handle are resolved from the first matching object.
     */
    private static RenderType unwrapEntity(RenderType t) {
        Class<?> c = t.getClass();
        if (outerClass == null) {
            if (!OUTER_WRAPPED.equals(c.getName())) return null;
            try {
                outerUnwrap = MethodHandles.publicLookup()
                        .findVirtual(c, "unwrap", MethodType.methodType(RenderType.class))
                        .asType(MethodType.methodType(Object.class, Object.class));
                outerClass = c;
            } catch (Throwable x) {
                return null;
            }
        }
        if (c != outerClass) return null;
        // The (Object) casts match the handle's (Object)Object type that invokeExact requires
        // before the result is cast back.
        try { return (RenderType) (Object) outerUnwrap.invokeExact((Object) t); }
        catch (Throwable x) { return null; }
    }

    // Iris's skipEndVertexOnce of the builder: 1 set, 0 clear, -1 unreadable.
    static int irisSkip(Object b) {
        if (SKIP_GETTER == null) return -1;
        try {
            return (boolean) SKIP_GETTER.invoke(b) ? 1 : 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Entry from the statue render hook. True: the render was replayed and
     *  the renderer's own render() is skipped. */
    public static boolean onRender(Object rendererObj, Object statueObj, float yaw,
                                   float pt, PoseStack ps, MultiBufferSource buffer, int light) {
        if (XF == null && SHADOW_MODELVIEW != null
                && IrisShadowCompat.isShadowPass()) {
            try {
                return onShadow(rendererObj, statueObj, yaw, pt, ps, buffer, light);
            } catch (Throwable t) {
                XF = null;
                LOGGER.error("[CTC] Straw Statues replay: shadow replay failed, feature off", t);
                disable("exception " + t);
            }
            return false;
        }
        // Reached outside beginFrame/endFrame, and also for shadow renders when the shadow
        // modelview handle is missing or a shadow replay is already running.
        if (!inFrame) {
            SKIPS[IrisShadowCompat.isShadowPass() ? 3 : 0]++;
            return false;
        }
        // Nested renders: a capture is running.
        if (recorder != null || StatueBake.capturing || buffer == null) {
            SKIPS[1]++;
            return false;
        }
        // Only renders into the world source (or Iris's wrapper of it) are replayed.
        if (buffer != world && !isWorldWrapper(buffer, world)) {
            SKIPS[2]++;
            if (otherSource == null) {
                otherSource = buffer.getClass().getName() + "@"
                        + System.identityHashCode(buffer) + " (world "
                        + (world == null ? "null" : world.getClass().getName()
                        + "@" + System.identityHashCode(world)) + ", loop "
                        + (loopBuffer == null ? "null" : loopBuffer.getClass().getName()
                        + "@" + System.identityHashCode(loopBuffer))
                        + ", levelRenderer.bufferSource " + System.identityHashCode(levelSource()) + ")";
            }
            return false;
        }
        try {
            // A shadow pass here means the shadow branch above was not taken, so the render is
            // left to the normal path.
            if (IrisShadowCompat.isShadowPass()) {
                SKIPS[3]++;
                return false;
            }
            if (StatueBake.owns(statueObj)) {
                SKIPS[4]++;
                return false;
            }
            // Without Iris the replay only runs while StatueBake is paused; otherwise those
            // statues are left to the bake.
            if (IRIS_VERSION == null && !StatueBake.paused()) {
                SKIPS[4]++;
                return false;
            }
            // Set before onRender0 so that record can use this render's buffer.
            curBuffer = buffer;
            return onRender0(rendererObj, statueObj, yaw, pt, ps, buffer, light);
        } catch (Throwable t) {
            StatueBake.capturing = false;
            recorder = null;
            LOGGER.error("[CTC] Straw Statues replay: statue render failed, feature off", t);
            disable("exception " + t);
            return false;
        }
    }

    // Entry states: 0 capture, 1 waiting for the confirming capture, 2 ready,
    // 3 unstable, 4 refused.
    private static boolean onRender0(Object rendererObj, Object statueObj, float yaw,
                                     float pt, PoseStack ps, MultiBufferSource buffer, int light) {
        // Renders of other renderers or entities, and entities without deco state, are left alone
        // without counting a skip.
        if (!(rendererObj instanceof EntityRenderer<?> genericRenderer)
                || !(statueObj instanceof Entity e) || !DecoEntities.hasState(e)) return false;
        if (!DecoEntities.isStatic(e)) {
            SKIPS[5]++;
            return false;
        }
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> r = (EntityRenderer<Entity>) genericRenderer;
        // The pose must be a plain translation to the statue, relative to the camera.
        Vec3 off = r.getRenderOffset(e, pt);
        Matrix4f m = ps.last().pose();
        if (!StatueBake.isTranslation(m,
                (float) (e.getX() - camX + off.x),
                (float) (e.getY() - camY + off.y),
                (float) (e.getZ() - camZ + off.z))) {
            SKIPS[6]++;
            if (badPose == null)
                badPose = m.toString() + " expected "
                        + (float) (e.getX() - camX + off.x) + "," + (float) (e.getY() - camY + off.y) + ","
                        + (float) (e.getZ() - camZ + off.z);
            return false;
        }
        // The entry is created on first sight and kept in the statue's state, so it survives
        // across frames.
        StatueState st = StatueState.of(e);
        StatueReplayEntry re = st.replay instanceof StatueReplayEntry x ? x : null;
        if (re == null) {
            re = new StatueReplayEntry();
            re.entity = e;
            st.replay = re;
        }
        long now = System.nanoTime();
        Object tex = r.getTextureLocation(e);
        boolean changed = updateKey(re, e, r, tex, light);
        // The non-short-circuit | makes extraKeyChanged run even when updateKey already reported a
        // change, so both keep their stored state current.
        if (changed | DecoEntities.extraKeyChanged(e, false)) {
            keyChanged(re, now);
        }
        re.lastSeen = now;
        // Only the READY branch can return true. FRESH and PENDING capture in addition to the
        // normal render of that frame, and the back-off states only return to FRESH, so their
        // capture happens on a later render.
        switch (re.state) {
            case StatueReplayEntry.FRESH -> {
                // With the frame's 3 captures used or memory full, the statue draws normally and
                // stays FRESH for a later frame.
                if (capturesThisFrame >= CAPTURE_BUDGET || cpuBytes > MAX_BYTES) return false;
                capturesThisFrame++;
                // The origin is fixed once per capture round, and the confirming capture and every
                // verify reuse re.ox/oy/oz so their bytes can match.
                setOrigin(re, e);
                StatueReplayRecorder.Rec c = capture(r, e, yaw, pt, light, re.ox, re.oy, re.oz);
                String why = c.fail != null ? c.fail : refusal(c);
                if (why != null) {
                    reject(re, why, now);
                    return false;
                }
                re.first = c;
                re.firstAt = now;
                re.state = StatueReplayEntry.PENDING;
            }
            case StatueReplayEntry.PENDING -> {
                // The confirming capture waits at least 0.4 s after the first one and shares the
                // same per-frame capture budget.
                if (now - re.firstAt < CONFIRM_NANOS || capturesThisFrame >= CAPTURE_BUDGET) return false;
                capturesThisFrame++;
                StatueReplayRecorder.Rec c = capture(r, e, yaw, pt, light, re.ox, re.oy, re.oz);
                // A failed capture refuses the entry, a different one marks it unstable, and only
                // a byte-equal second capture is installed.
                if (c.fail != null) reject(re, c.fail, now);
                else if (!c.sameAs(re.first)) unstable(re, now, "changes over time");
                else install(re, c, now);
            }
            case StatueReplayEntry.READY -> {
                // Verification is due work bounded to 2 per frame; when over budget the check
                // waits for a later frame and the record is replayed meanwhile.
                if (now >= re.verifyAt && verifiesThisFrame < VERIFY_BUDGET) {
                    verifiesThisFrame++;
                    re.checks++;
                    // Every fourth check renders for real and compares the observed output.
                    if ((re.checks & 3) == 0 && liveThisFrame == 0) {
                        liveThisFrame++;
                        return liveCheck(re, r, e, yaw, pt, ps, buffer, light, now);
                    }
                    // A failed verify has already made the entry unstable, so the normal renderer
                    // draws this frame.
                    if (!verify(re, r, e, yaw, pt, light, now)) return false;
                }
                return replay(re, r, e, pt, ps, buffer, light);
            }
            case StatueReplayEntry.REJECTED -> {
                // Refused and unstable entries are captured again after their back-off.
                if (now >= re.until) re.state = StatueReplayEntry.FRESH;
            }
            case StatueReplayEntry.VOLATILE -> {
                if (now >= re.until) re.state = StatueReplayEntry.FRESH;
            }
            default -> {}
        }
        return false;
    }

    // A translucent chunk is only replayed when its texture's alpha proves
    // the recorded vertices safe, or in relaxed mode. Returns the reason for
    // a refusal, null otherwise; proven textures are collected.
    private static String alphaProof(StatueReplayRecorder.Rec c, int i, Set<ResourceLocation> textures) {
        RenderType t = c.calls[c.cHandle[i]];
        if (!t.sortOnUpload()) return null;
        if (relaxed()) {
            statRelaxed++;
            return null;
        }
        StatueBakeTypes.Info info = textureInfo(t);
        if (info == null) return "translucent: texture unknown";
        if (info.blendFilterUnsafe) return "translucent: filtered texture";
        int stride = c.cFormat[i].getVertexSize();
        // The slice runs from the chunk's offset for vertices times stride bytes; for example an
        // offset of 96 with 4 vertices of stride 32 copies bytes 96 to 224.
        byte[] slice = Arrays.copyOfRange(c.data,
                c.cOff[i], c.cOff[i] + c.cVerts[i] * stride);
        String a = StatueBakeAlpha.check(info, slice, c.cVerts[i], c.cFormat[i]);
        if (a != null) return "translucent: " + a;
        textures.add(info.texture);
        return null;
    }

    // Texture per render type, null results cached too. Cleared by clearAll.
    private static final IdentityHashMap<RenderType,
            StatueBakeTypes.Info> TEXTURES = new IdentityHashMap<>();

    /**
     * Only composite types are inspected, and only shards of exactly the TextureStateShard class
     * count. More or fewer than one such shard, or a single one without a present texture, gives
     * null. Null results are cached too, which is why containsKey is checked before get.
     */
    private static StatueBakeTypes.Info textureInfo(RenderType t) {
        if (TEXTURES.containsKey(t)) return TEXTURES.get(t);
        StatueBakeTypes.Info info = null;
        if (t instanceof CompositeShardsDuck d) {
            int seen = 0;
            for (RenderStateShard sh : d.createTickController$states()) {
                if (sh.getClass() != RenderStateShard.TextureStateShard.class) continue;
                seen++;
                StatueBakeTextureShardAccessor a = (StatueBakeTextureShardAccessor) sh;
                Optional<ResourceLocation> tex = a.createTickController$bakeTexture();
                if (tex != null && tex.isPresent()) {
                    info = new StatueBakeTypes.Info(t, -1);
                    info.texture = tex.get();
                    // Blur or mipmap on the texture marks it unsafe for the alpha proof, which
                    // alphaProof then refuses.
                    info.blendFilterUnsafe =
                            a.createTickController$bakeBlur() || a.createTickController$bakeMipmap();
                }
            }
            if (seen != 1) info = null;
        }
        TEXTURES.put(t, info);
        return info;
    }

    // Uninstalls the records whose alpha proof used one of the changed textures.
    static void masksDirty(Set<ResourceLocation> dirty) {
        for (StatueReplayEntry re : READY) {
            if (re.state != StatueReplayEntry.READY || re.textures == null) continue;
            for (ResourceLocation l : re.textures) {
                if (dirty.contains(l)) {
                    uninstall(re);
                    statMaskInvalidations++;
                    break;
                }
            }
        }
    }

    /**
     * Entries without translucent proofs keep their records; every other ready entry is
     * uninstalled and captured again later.
     */
    static void alphaMasksCleared() {
        for (StatueReplayEntry re : READY) {
            if (re.state != StatueReplayEntry.READY || re.textures == null || re.textures.isEmpty()) continue;
            uninstall(re);
            statMaskInvalidations++;
        }
    }

    // Shadow pass: replays an installed record under the shadow modelview;
    // the record is only used, never captured or checked here.
    private static boolean onShadow(Object rendererObj, Object statueObj, float yaw,
                                    float pt, PoseStack ps, MultiBufferSource buffer, int light) {
        SKIPS[3]++;
        if (!shadowEnabled || !JVM_SHADOW || !configEnabled || !JVM || disabledReason != null
                || BLOCKING_MOD != null || !IRIS_OK || recorder != null || StatueBake.capturing
                || buffer == null || !(rendererObj instanceof EntityRenderer<?> genericRenderer)
                || !(statueObj instanceof Entity e) || !DecoEntities.hasState(statueObj)
                || !RenderSystem.isOnRenderThread()) return false;
        @SuppressWarnings("unchecked")
        EntityRenderer<Entity> r = (EntityRenderer<Entity>) genericRenderer;
        syncWorldState(Minecraft.getInstance());
        StatueState st = StatueState.of(e);
        if (!(st.replay instanceof StatueReplayEntry re) || re.state != StatueReplayEntry.READY || re.rec == null) {
            statShadowNotReady++;
            return false;
        }
        if (!DecoEntities.isStatic(e)) return false;
        Object world = shadowWorld(buffer);
        if (world == null) return false;
        Matrix4f mv;
        try {
            mv = (Matrix4f) SHADOW_MODELVIEW.invoke();
        } catch (Throwable t) {
            return false;
        }
        if (mv == null) return false;
        // Uses the main camera directly because camX/camY/camZ may hold another frame's value
        // while the shadow pass runs.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        Vec3 off = r.getRenderOffset(e, pt);
        XF_POSE.set(mv).translate(
                (float) (e.getX() - cam.x + off.x),
                (float) (e.getY() - cam.y + off.y),
                (float) (e.getZ() - cam.z + off.z));
        // Matrix4f.equals compares the elements exactly, so any rounding difference from the
        // expected pose leaves the render to the normal path.
        if (!XF_POSE.equals(ps.last().pose())) {
            statShadowPose++;
            return false;
        }
        long now = System.nanoTime();
        Object tex = r.getTextureLocation(e);
        // A key change here uninstalls the record, so the next main-pass render starts a new
        // capture round.
        if (updateKey(re, e, r, tex, light)
                | DecoEntities.extraKeyChanged(e, false)) {
            keyChanged(re, now);
            return false;
        }
        double sx = camX, sy = camY, sz = camZ;
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        MultiBufferSource w0 = StatueReplay.world;
        StatueReplay.world = (MultiBufferSource) world;
        // XF is read by writeVerts and emulate to transform positions and normals into shadow
        // space for this replay only.
        XF = mv;
        try {
            boolean done = replay(re, r, e, pt, ps, buffer, light);
            if (done) statShadowReplays++;
            return done;
        } finally {
            XF = null;
            StatueReplay.world = w0;
            camX = sx;
            camY = sy;
            camZ = sz;
        }
    }

    /** The shadow pass's batched buffer source: the buffer itself, or the
     *  source behind Iris's wrapper; null for anything else. */
    private static Object shadowWorld(MultiBufferSource buffer) {
        Class<?> c = buffer.getClass();
        if ("net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource".equals(c.getName())) {
            return buffer;
        }
        if (wrapperClass == null && IRIS_WRAPPER.equals(c.getName())) isWorldWrapper(buffer, buffer);
        if (c != wrapperClass || wrapperOriginal == null) return null;
        try {
            Object o = wrapperOriginal.invokeExact((Object) buffer);
            return o != null && "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource"
                    .equals(o.getClass().getName()) ? o : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Rotates a packed byte normal (or tangent) by the matrix.
    private static void rotateBytes(long p, Matrix4f m) {
        float x = MemoryUtil.memGetByte(p) / 127f, y = MemoryUtil.memGetByte(p + 1) / 127f,
                z = MemoryUtil.memGetByte(p + 2) / 127f;
        MemoryUtil.memPutByte(p, packNormal(m.m00() * x + m.m10() * y + m.m20() * z));
        MemoryUtil.memPutByte(p + 1, packNormal(m.m01() * x + m.m11() * y + m.m21() * z));
        MemoryUtil.memPutByte(p + 2, packNormal(m.m02() * x + m.m12() * y + m.m22() * z));
    }

    /**
     * Clamps to [-1, 1] and truncates toward zero: 0.5 gives 63.5, stored as 63, and -1 gives
     * -127.
     */
    private static byte packNormal(float f) {
        return (byte) ((int) (Math.max(-1f, Math.min(1f, f)) * 127f) & 0xFF);
    }

    // Offset of Iris's at_tangent attribute per format, -1 when absent.
    private static final IdentityHashMap<VertexFormat, Integer> TANGENT_OFFSETS
            = new IdentityHashMap<>();

    /**
     * Caches -1 for formats without the attribute; when the name appears more than once, the last
     * match wins.
     */
    private static int tangentOffset(VertexFormat f) {
        Integer r = TANGENT_OFFSETS.get(f);
        if (r != null) return r;
        int off = -1;
        List<String> names = f.getElementAttributeNames();
        List<VertexFormatElement> els = f.getElements();
        for (int i = 0; i < els.size() && i < names.size(); i++) {
            if ("at_tangent".equals(names.get(i))) off = f.getOffset(els.get(i));
        }
        TANGENT_OFFSETS.put(f, off);
        return off;
    }

    /** Why a fresh capture cannot be replayed (null: it can). */
    private static String refusal(StatueReplayRecorder.Rec c) {
        if (c.chunkN == 0) return "nothing drawn";
        for (int i = 0; i < c.chunkN; i++) {
            VertexFormat f = c.cFormat[i];
            if (f.getOffset(VertexFormatElement.POSITION) != 0) return "format without position first";
            RenderType t = c.calls[c.cHandle[i]];
            // A chunk with no vertex-by-vertex writes was pushed in bulk, which is only trusted
            // with no Sodium or its checked version.
            if (c.cNonPush[i] == 0 && !SODIUM_OK) return "pushed by Sodium " + SODIUM_VERSION
                    + " (checked: " + SODIUM_SUPPORTED + ")";
            if (f != t.format()) {
                // Iris's extended format: the replay needs Iris's builder state.
                if (SKIP_SETTER == null) return "Iris builder state not reachable";
                if (pushHook != 1) return "beginVertex hook missing";
                int np = c.cNonPush[i];
                if (np != 0 && np != c.cVerts[i])
                    return "mixed pushed / vertex-by-vertex writes under a shader pack";
                if (np != 0 && vertexLayout(f) == null) return "vertex-by-vertex writes in an unknown Iris format";
                // A pushed chunk is replayed by setting skipEndVertexOnce afterwards, so the
                // capture must have ended with that flag set and nothing pending.
                if (np == 0 && (c.cSkip[i] != 1 || c.cPending[i] != 0))
                    return "Iris state after a push not the expected one";
            }
        }
        return null;
    }

    // Positions are recorded relative to a 64 block grid corner near the statue.
    private static void setOrigin(StatueReplayEntry re, Entity e) {
        long rx = Math.floorDiv((long) Math.floor(e.getX()), 64);
        long ry = Math.floorDiv((long) Math.floor(e.getY()), 64);
        long rz = Math.floorDiv((long) Math.floor(e.getZ()), 64);
        re.ox = rx * 64.0;
        re.oy = ry * 64.0;
        re.oz = rz * 64.0;
    }

    // Updates the entry's key (entity data values, equipment, texture,
    // renderer, level by identity; position, rotations, light and generation
    // by bits). True when anything changed.
    private static boolean updateKey(StatueReplayEntry re, Entity e, Object renderer, Object tex, int light) {
        SynchedEntityData.DataItem<?>[] items =
                ((StatueBakeDataAccessor) e.getEntityData()).createTickController$bakeItems();
        LivingEntity living = e instanceof LivingEntity le ? le : null;
        int n = items.length + (living != null ? SLOTS.length : 0) + 3;
        boolean changed = false;
        // A larger array, or a different count of values, is a change by itself because the slots
        // no longer line up.
        if (re.refs.length < n) {
            re.refs = new Object[n];
            changed = true;
        }
        if (re.refN != n) {
            re.refN = n;
            changed = true;
        }
        Object[] r = re.refs;
        int i = 0;
        for (SynchedEntityData.DataItem<?> it : items) {
            Object v = it == null ? null : it.getValue();
            if (r[i] != v) {
                r[i] = v;
                changed = true;
            }
            i++;
        }
        for (EquipmentSlot slot : (living != null ? SLOTS : NO_SLOTS)) {
            Object v = living.getItemBySlot(slot);
            if (r[i] != v) {
                r[i] = v;
                changed = true;
            }
            i++;
        }
        Object lvl = e.level();
        if (r[i] != tex) {
            r[i] = tex;
            changed = true;
        }
        if (r[i + 1] != renderer) {
            r[i + 1] = renderer;
            changed = true;
        }
        if (r[i + 2] != lvl) {
            r[i + 2] = lvl;
            changed = true;
        }

        long[] p = re.prims;
        // Raw bits make 0.0 and -0.0 differ, so any movement or turn, however small, changes the
        // key.
        long x = Double.doubleToRawLongBits(e.getX());
        long y = Double.doubleToRawLongBits(e.getY());
        long z = Double.doubleToRawLongBits(e.getZ());
        long a = Float.floatToRawIntBits(e.getYRot());
        long b = Float.floatToRawIntBits(e.getXRot());
        long c = living != null ? Float.floatToRawIntBits(living.yBodyRot) : 0;
        long d = living != null ? Float.floatToRawIntBits(living.yHeadRot) : 0;
        if (p[0] != x || p[1] != y || p[2] != z || p[3] != a || p[4] != b || p[5] != c || p[6] != d
                || p[7] != light ||
                p[8] != generation || !re.primSet) {
            p[0] = x;
            p[1] = y;
            p[2] = z;
            p[3] = a;
            p[4] = b;
            p[5] = c;
            p[6] = d;
            p[7] = light;
            p[8] = generation;
            re.primSet = true;
            changed = true;
        }
        return changed;
    }

    /**
     * Moves the entry back to FRESH unless it is still inside a volatile back-off. A second change
     * within 0.4 s of a pending first capture makes it unstable instead. A refused entry goes back
     * to FRESH at once, and its back-off no longer applies.
     */
    private static void keyChanged(StatueReplayEntry re, long now) {
        if (re.state == StatueReplayEntry.READY) uninstall(re);
        if (re.state != StatueReplayEntry.FRESH && re.state != StatueReplayEntry.VOLATILE) statKeyChanges++;
        re.first = null;
        if (re.state == StatueReplayEntry.VOLATILE && now < re.until) return;
        re.reason = null;
        if (re.state == StatueReplayEntry.PENDING && now - re.firstAt < CONFIRM_NANOS) {
            unstable(re, now, "inputs change constantly");
            return;
        }
        re.state = StatueReplayEntry.FRESH;
    }

    /**
     * Refusals wait 60 s before the next capture. New reason keys stop being added once 64 exist,
     * but known reasons keep counting.
     */
    private static void reject(StatueReplayEntry re, String why, long now) {
        re.state = StatueReplayEntry.REJECTED;
        re.reason = why;
        re.until = now + RETRY_NANOS;
        re.first = null;
        statRejects++;
        if (REJECTS.size() < 64 || REJECTS.containsKey(why)) REJECTS.merge(why, 1, Integer::sum);
    }

    // Back-off doubles with each unstable result, up to 16 times the base.
    private static void unstable(StatueReplayEntry re, long now, String why) {
        if (re.state == StatueReplayEntry.READY) uninstall(re);
        re.state = StatueReplayEntry.VOLATILE;
        re.reason = why;
        re.unstableCount = Math.min(re.unstableCount + 1, 5);
        re.until = now + (UNSTABLE_BASE_NANOS << (re.unstableCount - 1));
        re.first = null;
        statUnstable++;
        REJECTS.merge("unstable: " + why, 1, Integer::sum);
    }

    /**
     * Refuses when the record would pass the memory cap or any chunk fails its alpha proof. It
     * then copies each vertex's three position floats in chunk order into pos, notes whether any
     * chunk uses an extended format, and schedules the first self-check.
     */
    private static void install(StatueReplayEntry re, StatueReplayRecorder.Rec c, long now) {
        if (cpuBytes + c.bytes > MAX_BYTES) {
            reject(re, "memory limit", now);
            return;
        }
        Set<ResourceLocation> textures = new HashSet<>();
        for (int i = 0; i < c.chunkN; i++) {
            String a = alphaProof(c, i, textures);
            if (a != null) {
                reject(re, a, now);
                return;
            }
        }
        re.textures = textures;
        int verts = c.vertices();
        // Three floats per vertex in chunk order; replay and append step through it by cVerts
        // times 3 per chunk.
        float[] pos = new float[verts * 3];
        ByteBuffer bb = ByteBuffer.wrap(c.data).order(ByteOrder.nativeOrder());
        int k = 0;
        boolean ext = false;
        for (int i = 0; i < c.chunkN; i++) {
            int stride = c.cFormat[i].getVertexSize();
            for (int v = 0; v < c.cVerts[i]; v++) {
                int o = c.cOff[i] + v * stride;
                pos[k++] = bb.getFloat(o);
                pos[k++] = bb.getFloat(o + 4);
                pos[k++] = bb.getFloat(o + 8);
            }
            ext |= c.cFormat[i] != c.calls[c.cHandle[i]].format();
        }
        re.rec = c;
        re.pos = pos;
        re.extending = ext;
        re.first = null;
        re.state = StatueReplayEntry.READY;
        re.verifyAt = now + VERIFY_MIN_NANOS + ThreadLocalRandom.current().nextLong(VERIFY_SPREAD_NANOS);
        // Accounts both the recorded bytes and the position array at 4 bytes per float, which
        // uninstall subtracts again.
        cpuBytes += c.bytes + pos.length * 4L;
        if (!re.listed) {
            re.listed = true;
            READY.add(re);
        }
        statInstalls++;
    }

    /**
     * Only subtracts bytes that were counted, and leaves the entry in READY for evict to drop.
     */
    private static void uninstall(StatueReplayEntry re) {
        if (re.rec != null) {
            cpuBytes -= re.rec.bytes + (re.pos != null ? re.pos.length * 4L : 0);
            re.rec = null;
            re.pos = null;
        }
        re.state = StatueReplayEntry.FRESH;
    }

    // Renders the statue into a fresh recorder, translated relative to the origin.
    private static StatueReplayRecorder.Rec capture(EntityRenderer<Entity> r, Entity e,
                                                    float yaw, float pt, int light,
                                                    double ox, double oy, double oz) {
        statCaptures++;
        StatueReplayRecorder src = new StatueReplayRecorder();
        PoseStack p = new PoseStack();
        Vec3 off = r.getRenderOffset(e, pt);
        p.translate(e.getX() - ox + off.x, e.getY() - oy + off.y, e.getZ() - oz + off.z);
        return record(r, e, yaw, pt, light, p, src);
    }

    // Runs the renderer with the recorder active; an observing recorder lets
    // the render go to the real buffers.
    private static StatueReplayRecorder.Rec record(EntityRenderer<Entity> r, Entity e,
                                                   float yaw, float pt, int light,
                                                   PoseStack p, StatueReplayRecorder src) {
        StatueBake.nameHookSeen = false;
        StatueBake.eventHookSeen = false;
        recordWorld = world;
        recordBuffer = curBuffer;
        recorder = src;
        StatueBake.capturing = true;
        try {
            r.render(e, yaw, pt, p, src.isObserver() ? curBuffer : src, light);
        } catch (Throwable t) {
            // A throw only fails the capture; the first failure reason already recorded is kept.
            if (src.fail == null) src.fail = "render " + t.getClass().getSimpleName();
        } finally {
            StatueBake.capturing = false;
            recorder = null;
            recordWorld = recordBuffer = null;
        }
        StatueReplayRecorder.Rec res = src.finish();
        // Even a clean capture fails when DecoEntities did not see its hooks during the render.
        if (res.fail == null && !DecoEntities.hooksSeen(e)) res.fail = "capture hooks missing";
        return res;
    }

    // Appends the recorded chunks to the buffers of the recorded getBuffer calls.
    private static boolean replay(StatueReplayEntry re, EntityRenderer<Entity> r, Entity e, float pt, PoseStack ps,
                                  MultiBufferSource buffer, int light) {
        if (DecoEntities.pre(e, r, pt, ps, buffer, light)) return true;
        long t0 = System.nanoTime();
        StatueReplayRecorder.Rec c = re.rec;
        // Origin minus camera is taken in doubles before the cast to float, so large world
        // coordinates do not enter the float sum.
        float offX = (float) (re.ox - camX);
        float offY = (float) (re.oy - camY);
        float offZ = (float) (re.oz - camZ);
        // Grows to at least double; for example 40 calls with a 32-slot array give 64 slots.
        if (ret.length < c.callN) ret = new VertexConsumer[Math.max(c.callN, ret.length * 2)];
        int ch = 0, pv = 0;
        boolean ok = true;
        MultiBufferSource w = world;
        for (int i = 0; i < c.callN; i++) {
            ret[i] = (c.direct[i] ? w : buffer).getBuffer(c.calls[i]);
            for (; ch < c.chunkN && c.cCall[ch] == i; ch++) {
                // cHandle may name an earlier call's consumer, which is why all consumers are kept
                // in ret until the loop ends.
                if (ok && !append(c, ch, ret[c.cHandle[ch]], re.pos, pv, offX, offY, offZ)) ok = false;
                pv += c.cVerts[ch] * 3;
            }
        }
        for (int i = 0; i < c.callN; i++) ret[i] = null;
        nsReplay += System.nanoTime() - t0;
        if (!ok) {
            statFallbacks++;
            disable("a world buffer did not match the recorded one");
        }
        statReplays++;
        statReplayVerts += pv / 3;
        replayedThisFrame++;
        nameTagAndPost(r, e, pt, ps, buffer, light);
        return true;
    }

    // The name tag and the post hooks run as in a normal render.
    private static void nameTagAndPost(EntityRenderer<Entity> r, Entity e, float pt, PoseStack ps,
                                       MultiBufferSource buffer, int light) {
        RenderNameTagEvent ev = new RenderNameTagEvent(e, e.getDisplayName(), r, ps, buffer, light, pt);
        NeoForge.EVENT_BUS.post(ev);
        StatueBakeEntityRendererInvoker inv = (StatueBakeEntityRendererInvoker) r;
        if (ev.canRender().isTrue() || ev.canRender().isDefault() && inv.createTickController$bakeShouldShowName(e)) {
            inv.createTickController$bakeRenderNameTag(e, ev.getContent(), ps, buffer, light, pt);
        }
        DecoEntities.post(e, r, pt, ps, buffer, light);
    }

    // Appends one chunk; false when the consumer is not a building
    // BufferBuilder of the recorded format or a write fails.
    private static boolean append(StatueReplayRecorder.Rec c, int ch, VertexConsumer vc, float[] pos, int pv,
                                  float offX, float offY, float offZ) {
        if (!(vc instanceof BufferBuilder b)) return false;
        StatueBufferBuilderAccessor acc = (StatueBufferBuilderAccessor) b;
        VertexFormat fmt = c.cFormat[ch];
        int stride = fmt.getVertexSize();
        if (acc.createTickController$statueFormat() != fmt || acc.createTickController$statueVertexSize() != stride
                || !acc.createTickController$statueBuilding()) return false;
        int n = c.cVerts[ch];
        boolean extending = fmt != c.calls[c.cHandle[ch]].format();
        if (extending && c.cNonPush[ch] != 0) {
            int r = copyQuads(c, ch, b, acc, pos, pv, offX, offY, offZ);
            if (r >= 0) return r == 1;
            return emulate(c, ch, b, acc, pos, pv, offX, offY, offZ);
        }
        int len = n * stride;
        long dst = acc.createTickController$statueBuffer().reserve(len);
        MemoryUtil.memByteBuffer(dst, len).put(0, c.data, c.cOff[ch], len);
        writeVerts(dst, fmt, n, pos, pv, offX, offY, offZ);
        acc.createTickController$setStatueVertices(acc.createTickController$statueVertices() + n);
        acc.createTickController$setStatueVertexPointer(dst + len - stride);
        // Zero elements to fill marks the last copied vertex as complete.
        acc.createTickController$setStatueElementsToFill(0);
        if (fmt != c.calls[c.cHandle[ch]].format()) {
            // A pushed chunk in Iris's format: Iris skips its next end-of-vertex.
            try {
                // refusal only installs extended-format chunks when this handle exists, so it is
                // present here.
                SKIP_SETTER.invoke(b, true);
            } catch (Throwable t) {
                return false;
            }
        }
        return true;
    }

    private static final IdentityHashMap<VertexFormat, int[]> LAYOUTS = new IdentityHashMap<>();

    /** Offsets of COLOR, UV0, UV1, UV2, NORMAL and Iris's six byte
     *  iris_Entity attribute in the format, null when one is missing. */
    private static int[] vertexLayout(VertexFormat f) {
        if (LAYOUTS.containsKey(f)) return LAYOUTS.get(f);
        int[] r = new int[6];
        VertexFormatElement[] els = {
                VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1,
                VertexFormatElement.UV2, VertexFormatElement.NORMAL};
        boolean ok = true;
        for (int i = 0; i < els.length; i++) {
            r[i] = f.getOffset(els[i]);
            ok &= r[i] >= 0;
        }
        r[5] = -1;
        List<String> names = f.getElementAttributeNames();
        List<VertexFormatElement> all = f.getElements();
        for (int i = 0; i < all.size() && i < names.size(); i++)
            if ("iris_Entity".equals(names.get(i)) && all.get(i).byteSize() == 6)
                r[5] = f.getOffset(all.get(i));
        ok &= r[5] >= 0;
        LAYOUTS.put(f, ok ? r : null);
        return ok ? r : null;
    }

    /** Copies a vertex-by-vertex quad chunk as raw bytes and leaves Iris's
     *  state as after the last quad's third vertex. Returns 1 on success,
     *  0 on a failure after the builder was touched, -1 when the chunk does
     *  not qualify and the caller may emulate it. */
    private static int copyQuads(StatueReplayRecorder.Rec c, int ch, BufferBuilder b,
                                 StatueBufferBuilderAccessor acc,
                                 float[] pos, int pv, float offX, float offY, float offZ) {
        int n = c.cVerts[ch];
        VertexFormat fmt = c.cFormat[ch];
        if (!COPY_QUADS || COUNT_GET == null || COUNT_SET == null || OFFSETS_GET == null
                || END_LAST == null || SKIP_GETTER == null || SKIP_SETTER == null
                || n < 4 || (n & 3) != 0
                || c.cIrisCount[ch] != 3 || c.cPending[ch] != StatueReplayRecorder.irisPending(fmt)
                || c.cPending[ch] == 0
                || c.calls[c.cHandle[ch]].mode() != VertexFormat.Mode.QUADS)
            return -1;
        try {
            int count = (int) COUNT_GET.invoke(b);
            boolean skip = (boolean) SKIP_GETTER.invoke(b);
            int verts = acc.createTickController$statueVertices();
            if (skip && verts == 0) return -1;
            // The builder must be at a quad boundary once its last vertex is ended.
            int after = !skip && verts != 0 ? (count + 1) & 3 : count;
            if (after != 0) return -1;
            long[] offsets = (long[]) OFFSETS_GET.invoke(b);
            if (offsets == null || offsets.length < 4) return -1;
            END_LAST.invoke(b);
            // After endLastVertex the builder has changed, so a wrong state now returns 0 instead
            // of letting emulate add vertices on top.
            if ((int) COUNT_GET.invoke(b) != 0 || (boolean) SKIP_GETTER.invoke(b)) return 0;
            int stride = fmt.getVertexSize();
            int len = n * stride;
            long dst = acc.createTickController$statueBuffer().reserve(len);
            MemoryUtil.memByteBuffer(dst, len).put(0, c.data, c.cOff[ch], len);
            writeVerts(dst, fmt, n, pos, pv, offX, offY, offZ);
            // Point Iris's vertex offsets at the first three vertices of the last quad.
            long base = ((StatueByteBufferBuilderAccessor)
                    acc.createTickController$statueBuffer()).createTickController$statuePointer();
            // Offsets are relative to the buffer base; for example with dst 1000 bytes past it, 8
            // vertices and stride 40, they become 1160, 1200 and 1240.
            for (int j = 0; j < 3; j++) offsets[j] = dst - base + (long) (n - 4 + j) * stride;
            COUNT_SET.invoke(b, 3);
            acc.createTickController$setStatueVertices(acc.createTickController$statueVertices() + n);
            acc.createTickController$setStatueVertexPointer(dst + len - stride);
            acc.createTickController$setStatueElementsToFill(c.cPending[ch]);
            statCopiedQuadVerts += n;
            return 1;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Undoes packNormal's truncation by moving to the middle of the bin: 63 gives 63.5/127 = 0.5,
     * which packs back to 63.
     */
    private static float normalOf(byte b) {
        return b == 0 ? 0 : (b + (b > 0 ? 0.5f : -0.5f)) / 127.0f;
    }

    // Re-emits a vertex-by-vertex chunk through the builder API so Iris
    // computes its own attributes; the iris_Entity bytes are copied.
    private static boolean emulate(StatueReplayRecorder.Rec c, int ch, BufferBuilder b,
                                   StatueBufferBuilderAccessor acc,
                                   float[] pos, int pv, float offX, float offY, float offZ) {
        VertexFormat fmt = c.cFormat[ch];
        int[] layout = vertexLayout(fmt);
        if (layout == null) return false;
        int stride = fmt.getVertexSize();
        byte[] d = c.data;
        ByteBuffer bb = ByteBuffer.wrap(d).order(ByteOrder.nativeOrder());
        int n = c.cVerts[ch];
        for (int v = 0; v < n; v++) {
            int o = c.cOff[ch] + v * stride;
            int k = pv + v * 3;
            float px = pos[k] + offX, py = pos[k + 1] + offY, pz = pos[k + 2] + offZ;
            float nx = normalOf(d[o + layout[4]]);
            float ny = normalOf(d[o + layout[4] + 1]);
            float nz = normalOf(d[o + layout[4] + 2]);
            Matrix4f m = XF;
            if (m != null) {
                float qx = m.m00() * px + m.m10() * py + m.m20() * pz + m.m30();
                float qy = m.m01() * px + m.m11() * py + m.m21() * pz + m.m31();
                float qz = m.m02() * px + m.m12() * py + m.m22() * pz + m.m32();
                px = qx;
                py = qy;
                pz = qz;
                float rx = m.m00() * nx + m.m10() * ny + m.m20() * nz;
                float ry = m.m01() * nx + m.m11() * ny + m.m21() * nz;
                float rz = m.m02() * nx + m.m12() * ny + m.m22() * nz;
                nx = rx;
                ny = ry;
                nz = rz;
            }
            b.addVertex(px, py, pz);
            b.setColor(d[o + layout[0]] & 0xFF, d[o + layout[0] + 1] & 0xFF, d[o + layout[0] + 2] & 0xFF,
                    d[o + layout[0] + 3] & 0xFF);
            b.setUv(bb.getFloat(o + layout[1]), bb.getFloat(o + layout[1] + 4));
            b.setUv1(bb.getShort(o + layout[2]), bb.getShort(o + layout[2] + 2));
            b.setUv2(bb.getShort(o + layout[3]), bb.getShort(o + layout[3] + 2));
            b.setNormal(nx, ny, nz);
            // The vertex pointer still marks the vertex just begun, so the six iris_Entity bytes
            // are written straight into its memory as three shorts.
            long p = acc.createTickController$statueVertexPointer() + layout[5];
            MemoryUtil.memPutShort(p, bb.getShort(o + layout[5]));
            MemoryUtil.memPutShort(p + 2, bb.getShort(o + layout[5] + 2));
            MemoryUtil.memPutShort(p + 4, bb.getShort(o + layout[5] + 4));
        }
        statEmulatedVerts += n;
        return c.cPending[ch] < 0 || acc.createTickController$statueElementsToFill() == c.cPending[ch];
    }

    // Writes the rebased positions into copied vertices; under XF also
    // transforms positions, normals and tangents.
    private static void writeVerts(long dst, VertexFormat fmt, int n, float[] pos, int pv,
                                   float offX, float offY, float offZ) {
        int stride = fmt.getVertexSize();
        Matrix4f m = XF;
        if (m == null) {
            for (int v = 0; v < n; v++) {
                long o = dst + (long) v * stride;
                int k = pv + v * 3;
                MemoryUtil.memPutFloat(o, pos[k] + offX);
                MemoryUtil.memPutFloat(o + 4, pos[k + 1] + offY);
                MemoryUtil.memPutFloat(o + 8, pos[k + 2] + offZ);
            }
        } else {
            int nrm = fmt.getOffset(VertexFormatElement.NORMAL);
            int tan = tangentOffset(fmt);
            for (int v = 0; v < n; v++) {
                long o = dst + (long) v * stride;
                int k = pv + v * 3;
                float x = pos[k] + offX, y = pos[k + 1] + offY, z = pos[k + 2] + offZ;
                MemoryUtil.memPutFloat(o, m.m00() * x + m.m10() * y + m.m20() * z + m.m30());
                MemoryUtil.memPutFloat(o + 4, m.m01() * x + m.m11() * y + m.m21() * z + m.m31());
                MemoryUtil.memPutFloat(o + 8, m.m02() * x + m.m12() * y + m.m22() * z + m.m32());
                if (nrm >= 0) rotateBytes(o + nrm, m);
                if (tan >= 0) rotateBytes(o + tan, m);
            }
        }
    }

    // Self-check: a fresh capture must equal the installed record.
    private static boolean verify(StatueReplayEntry re, EntityRenderer<Entity> r, Entity e, float yaw, float pt,
                                  int light, long now) {
        statVerifies++;
        re.verifyAt = now + VERIFY_MIN_NANOS + ThreadLocalRandom.current().nextLong(VERIFY_SPREAD_NANOS);
        StatueReplayRecorder.Rec c = capture(r, e, yaw, pt, light, re.ox, re.oy, re.oz);
        if (c.fail == null && c.sameAs(re.rec)) return true;
        mismatch(re, e, now, c.fail != null ? c.fail : "capture differs");
        return false;
    }

    /**
     * Each difference logs a capped warning and backs the entry off as unstable; the 50th
     * difference overall turns the replay off for the session.
     */
    private static void mismatch(StatueReplayEntry re, Entity e, long now, String what) {
        statMismatches++;
        warn("statue at " + pos(e) + " drew different vertices without a key change (" + what
                + "): back to the normal path");
        unstable(re, now, "self-check difference");
        if (statMismatches >= MAX_MISMATCHES) disable(statMismatches + " self-check differences");
    }

    // Live check: the statue renders normally while an observer records what
    // reached the world buffers, then that is compared with the record.
    private static boolean liveCheck(StatueReplayEntry re, EntityRenderer<Entity> r, Entity e, float yaw, float pt,
                                     PoseStack ps, MultiBufferSource buffer, int light, long now) {
        statLiveChecks++;
        statVerifies++;
        re.verifyAt = now + VERIFY_MIN_NANOS + ThreadLocalRandom.current().nextLong(VERIFY_SPREAD_NANOS);
        if (DecoEntities.pre(e, r, pt, ps, buffer, light)) return true;
        StatueReplayRecorder obs = new StatueReplayRecorder(true);
        StatueReplayRecorder.Rec d = record(r, e, yaw, pt, light, ps, obs);
        nameTagAndPost(r, e, pt, ps, buffer, light);
        String diff = d.fail != null ? d.fail : compareLive(re, d);
        if (diff != null) {
            statLiveDiffs++;
            mismatch(re, e, now, "live check: " + diff);
        }
        return true;
    }

    // Compares a live observation with the record: the structure exactly, the
    // non-position bytes exactly except tangents (and emulated normals) by
    // one, the rebased positions within PRECISION_LIMIT.
    private static String compareLive(StatueReplayEntry re, StatueReplayRecorder.Rec d) {
        StatueReplayRecorder.Rec b = re.rec;
        if (b.callN != d.callN) return b.callN + " vs " + d.callN + " getBuffer calls";
        for (int i = 0; i < b.callN; i++) {
            if (b.calls[i] != d.calls[i] || b.direct[i] != d.direct[i])
                return "call " + i + (b.calls[i] != d.calls[i] ? " type" : " direct");
        }
        if (b.chunkN != d.chunkN) return b.chunkN + " vs " + d.chunkN + " chunks";
        float offX = (float) (re.ox - camX);
        float offY = (float) (re.oy - camY);
        float offZ = (float) (re.oz - camZ);
        double worst = 0;
        long exact = 0, total = 0, tangents = 0;
        for (int i = 0; i < b.chunkN; i++) {
            if (b.cCall[i] != d.cCall[i] || b.cHandle[i] != d.cHandle[i] || b.cVerts[i] != d.cVerts[i]
                    || b.cFormat[i] != d.cFormat[i]) return "chunk " + i + " structure";
            VertexFormat f = b.cFormat[i];
            int stride = f.getVertexSize();
            boolean[] tan = tangentMask(f);
            int nrm = b.cNonPush[i] != 0 && f != b.calls[b.cHandle[i]].format()
                    ? f.getOffset(VertexFormatElement.NORMAL) : -1;
            ByteBuffer bb = ByteBuffer.wrap(b.data).order(ByteOrder.nativeOrder());
            ByteBuffer db = ByteBuffer.wrap(d.data).order(ByteOrder.nativeOrder());
            for (int v = 0; v < b.cVerts[i]; v++) {
                int ob = b.cOff[i] + v * stride;
                int od = d.cOff[i] + v * stride;
                for (int k = 12; k < stride; k++) {
                    byte x = b.data[ob + k];
                    byte y = d.data[od + k];
                    if (x != y) {
                        // A differing byte fails when it lies outside the tangent mask and outside
                        // an emulated normal, or when it differs by more than one: 126 against 127
                        // in a tangent passes, 125 against 127 fails.
                        if (!tan[k] && (nrm < 0 || k < nrm || k >= nrm + 3) || Math.abs(x - y) > 1)
                            return "chunk " + i + " vertex " + v + " byte " + k;
                        tangents++;
                    }
                }
                // The observed floats are already camera-relative through the real pose, so the
                // record is rebased with the frame's origin offset before comparing.
                float gx = bb.getFloat(ob) + offX;
                float gy = bb.getFloat(ob + 4) + offY;
                float gz = bb.getFloat(ob + 8) + offZ;
                float dx = db.getFloat(od);
                float dy = db.getFloat(od + 4);
                float dz = db.getFloat(od + 8);
                double err = Math.max(Math.abs((double) gx - dx),
                        Math.max(Math.abs((double) gy - dy), Math.abs((double) gz - dz)));
                worst = Math.max(worst, err);
                total++;
                if (gx == dx && gy == dy && gz == dz) exact++;
            }
        }
        posTotal += total;
        posExact += exact;
        statTangentDiffs += tangents;
        if (worst > maxPosError) maxPosError = worst;
        // A position error over 0.001 block turns the replay off for the session as well as
        // failing this check.
        if (worst > PRECISION_LIMIT) {
            disable("position error " + worst + " block");
            return "position error " + worst;
        }
        return null;
    }

    /** Per format, which bytes belong to Iris's at_tangent attribute. */
    private static final IdentityHashMap<VertexFormat, boolean[]> TANGENTS
            = new IdentityHashMap<>();

    /**
     * Marks every byte of each at_tangent element, bounded by the vertex size; cached per format
     * by identity.
     */
    private static boolean[] tangentMask(VertexFormat f) {
        boolean[] m = TANGENTS.get(f);
        if (m != null) return m;
        m = new boolean[f.getVertexSize()];
        List<String> names = f.getElementAttributeNames();
        List<VertexFormatElement> els = f.getElements();
        for (int i = 0; i < els.size() && i < names.size(); i++) {
            if ("at_tangent".equals(names.get(i))) {
                int o = f.getOffset(els.get(i));
                for (int k = 0; k < els.get(i).byteSize() && o + k < m.length; k++) m[o + k] = true;
            }
        }
        TANGENTS.put(f, m);
        return m;
    }

    private static String pos(Entity e) {
        return DecoEntities.kindOf(e) + " "
                + String.format(Locale.ROOT, "%.1f %.1f %.1f", e.getX(), e.getY(), e.getZ());
    }

    // Eviction: entries no longer ready, removed, or not seen for a while.
    private static void evict(long now) {
        for (int i = READY.size() - 1; i >= 0; i--) {
            StatueReplayEntry re = READY.get(i);
            if (re.state != StatueReplayEntry.READY) {
                re.listed = false;
                READY.remove(i);
                continue;
            }
            boolean removed = re.entity instanceof Entity ent && ent.isRemoved();
            if (removed || now - re.lastSeen > EVICT_NANOS) {
                uninstall(re);
                re.listed = false;
                READY.remove(i);
            }
        }
    }

    /**
     * Only the first reason is stored and logged, but every call clears all records.
     */
    static void disable(String reason) {
        if (disabledReason == null) {
            disabledReason = reason;
            LOGGER.warn("[CTC] Straw Statues replay turned OFF for the session: {}", reason);
        }
        clearAll();
    }

    /** Drops every record and raises the generation, so every key changes. */
    static void clearAll() {
        for (StatueReplayEntry re : READY) {
            re.rec = null;
            re.pos = null;
            re.first = null;
            re.state = StatueReplayEntry.FRESH;
            re.listed = false;
        }
        READY.clear();
        TEXTURES.clear();
        cpuBytes = 0;
        if (recorder == null) StatueReplayRecorder.releasePool();
        generation++;
    }

    // Status / describe.
    static String state() {
        if (!JVM) return "off (-Dctc.statueReplay=false or -Dctc.statues=false)";
        if (disabledReason != null) return "OFF for the session: " + disabledReason;
        if (!configEnabled) return "off (config)";
        return pauseReason != null ? pauseReason : "on";
    }

    /**
     * Memory is shown in MB as bytes / 1048576, and replay time as the average milliseconds per
     * frame since the last reset. At most the six most frequent reasons are listed.
     */
    static List<String> statusLines() {
        List<String> l = new ArrayList<>();
        int ext = 0, ready = 0;
        for (StatueReplayEntry re : READY) {
            if (re.state == StatueReplayEntry.READY) {
                ready++;
                if (re.extending) ext++;
            }
        }
        l.add(String.format(Locale.ROOT,
                "statue replay: %s | ready %d (Iris extended format %d), replayed last frame %d | CPU %.1f MB | replay cpu %.3f ms/frame",
                state(), ready, ext, lastReplayed, cpuBytes / 1048576.0,
                statFrames == 0 ? 0 : nsReplay / 1e6 / statFrames));
        l.add(String.format(Locale.ROOT,
                "  replays %d (%d vertices; vertex-by-vertex under a pack: %d through the API, %d copied as whole quads), captures %d, installs %d, recaptures after a change %d, unstable %d, refused %d, fallbacks %d",
                statReplays, statReplayVerts, statEmulatedVerts, statCopiedQuadVerts, statCaptures, statInstalls, statKeyChanges,
                statUnstable, statRejects, statFallbacks));
        l.add(String.format(Locale.ROOT,
                "  self-checks %d (live %d), differences %d (live %d) | max position error %.2e block, %.1f%% positions bit-identical, tangent/normal bytes +-1: %d",
                statVerifies, statLiveChecks, statMismatches, statLiveDiffs, maxPosError,
                posTotal == 0 ? 0 : 100.0 * posExact / posTotal, statTangentDiffs));
        l.add("  Iris " + (IRIS_VERSION == null ? "absent" : IRIS_VERSION)
                + ", builder state " + (SKIP_SETTER != null ? "reachable" : "n/a")
                + ", beginVertex hook " + (pushHook == 1 ? "ok" : pushHook == 0 ? "?" : "missing")
                + ", capture pool " + StatueReplayRecorder.poolSize()
                + ", alpha proofs voided by a texture change " + statMaskInvalidations
                + ", translucent chunks without proof (relaxed) " + statRelaxed);
        l.add("  Iris shadow pass (statueReplayShadow "
                + (shadowEnabled && JVM_SHADOW ? "on" : "off") + "): replayed "
                + statShadowReplays + ", not ready " + statShadowNotReady
                + ", pose not MODELVIEW*translation " + statShadowPose);
        l.add("  renders left to the normal path: outside the entity loop " + SKIPS[0]
                + ", nested " + SKIPS[1] + ", other buffer source " + SKIPS[2]
                + (otherSource != null ? " (" + otherSource + ")" : "")
                + ", Iris shadow pass " + SKIPS[3] + ", bake's " + SKIPS[4] + ", moving " + SKIPS[5]
                + ", pose not a translation " + SKIPS[6]
                + (badPose != null ? " (" + badPose.replace('\n', ' ') + ")" : ""));
        if (!REJECTS.isEmpty()) {
            List<Map.Entry<String, Integer>> e = new ArrayList<>(REJECTS.entrySet());
            e.sort(Map.Entry.comparingByValue(Comparator.reverseOrder()));
            StringBuilder sb = new StringBuilder("  not replayed: ");
            for (int i = 0; i < Math.min(6, e.size()); i++) {
                sb.append(i == 0 ? "" : ", ").append(e.get(i).getKey()).append(" x").append(e.get(i).getValue());
            }
            l.add(sb.toString());
        }
        return l;
    }

    /** One line about the entity's replay state; empty for entities without state. */
    public static String describe(Object entity) {
        if (!DecoEntities.hasState(entity)) return "";
        StatueState st = StatueState.of(entity);
        if (!(st.replay instanceof StatueReplayEntry re)) return "replay: none";
        StringBuilder sb = new StringBuilder("replay: ").append(StatueReplayEntry.STATE_NAMES[re.state]);
        if (re.reason != null) sb.append(" (").append(re.reason).append(')');
        StatueReplayRecorder.Rec r = re.rec != null ? re.rec : re.first;
        if (r != null) {
            sb.append(" calls=").append(r.callN).append(" chunks=").append(r.chunkN)
                    .append(" bytes=").append(r.bytes)
                    .append(re.extending ? " ext" : "");
        }
        return sb.toString();
    }

    /**
     * Resets statistics, examples, reject counts and the warning cap; records and their states are
     * left alone.
     */
    static void reset() {
        statReplays = statReplayVerts = statCaptures = statInstalls = statKeyChanges =
                statVerifies = statMismatches = statUnstable = statRejects = statFallbacks = posTotal = posExact =
                statTangentDiffs = statLiveDiffs = statLiveChecks = statMaskInvalidations =
                statCopiedQuadVerts = statEmulatedVerts = nsReplay = statFrames = 0;
        maxPosError = 0;
        Arrays.fill(SKIPS, 0);
        badPose = otherSource = null;
        REJECTS.clear();
        warnLines = 0;
    }
}
