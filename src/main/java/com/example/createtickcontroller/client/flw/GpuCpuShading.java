package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.BeRenderCpuSwitches;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.event.EndClientResourceReloadEvent;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.ShadeSeparatingSuperByteBuffer;
import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SuperByteBuffer;
import net.createmod.catnip.render.TemplateMesh;
import net.createmod.ponder.mixin.client.accessor.RenderSystemAccessor;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * CPU replica of the world's current light directions for factory gauge parts drawn through
 * Flywheel: the diffuse term min(1, sum(max(dot(n, lightDir), 0)) * 0.6 + 0.4) over the two
 * directions is baked into the vertex colors, with fake-diffuse segments of the model getting
 * the diffuse of the up or down normal depending on invertFakeDiffuseNormal. Directions are
 * captured from catnip's RenderSystemAccessor and only go live after a short stabilizing streak;
 * while nothing is live (version 0) no model is handed out.
 */
public final class GpuCpuShading {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Captured directions go live after this many consecutive identical captures. */
    private static final int STABLE_CAPTURES = 8;

    /** Belt-and-suspenders cap for the mesh and model caches. */
    private static final int MAX_CACHE = 1024;

    /** Info logs for direction changes, capped. */
    private static final int MAX_LOGS = 4;

    /** Number of recent direction sets whose caches are kept. */
    private static final int HISTORY = 4;

    /**
     * Unshaded base materials: the diffuse term is already baked into the vertex colors, so
     * Flywheel must not apply its own on top. Backface culling is off for the additive one.
     */
    public static final Material ADDITIVE_UNSHADED = SimpleMaterial.builderOf(Materials.SOLID_UNSHADED_BLOCK)
            .transparency(Transparency.ADDITIVE)
            .backfaceCulling(false)
            .mipmap(false)
            .build();
    public static final Material CUTOUT_MIPPED_UNSHADED = Materials.CUTOUT_MIPPED_UNSHADED_BLOCK;
    public static final Material TRANSLUCENT_UNSHADED = Materials.TRANSLUCENT_UNSHADED_BLOCK;

    /** One stabilized set of light directions. */
    public static final class Dirs {
        /**
         * Normalized light directions as read at capture time. Version 0 marks a candidate that
         * has not been adopted yet.
         */
        final float x0, y0, z0, x1, y1, z1;
        final boolean diffuse;
        final int version;

        Dirs(float x0, float y0, float z0, float x1, float y1, float z1, boolean diffuse, int version) {
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
            this.diffuse = diffuse;
            this.version = version;
        }

        /** Exact (bit-identical) comparison against freshly captured directions. */
        boolean same(float px0, float py0, float pz0, float px1, float py1, float pz1, boolean d) {
            // floatToIntBits makes every NaN compare equal to every other NaN, while 0.0 and -0.0
            // compare as different.
            return diffuse == d
                    && Float.floatToIntBits(x0) == Float.floatToIntBits(px0)
                    && Float.floatToIntBits(y0) == Float.floatToIntBits(py0)
                    && Float.floatToIntBits(z0) == Float.floatToIntBits(pz0)
                    && Float.floatToIntBits(x1) == Float.floatToIntBits(px1)
                    && Float.floatToIntBits(y1) == Float.floatToIntBits(py1)
                    && Float.floatToIntBits(z1) == Float.floatToIntBits(pz1);
        }
    }

    /**
     * Readers load this field once and work from that snapshot. A Dirs object is never mutated
     * after it is built.
     */
    private static volatile Dirs current;
    private static Dirs candidate;
    /**
     * Counts the first sighting too, so new directions are adopted on the eighth identical capture
     * in a row.
     */
    private static int candidateSeen;
    // Stabilized directions, newest first, capped at HISTORY. Directions that match a recent
    // entry reuse its version so the meshes baked for it stay in the caches; meshes and models
    // of versions that fall out of the history are dropped.
    private static final ArrayList<Dirs> history = new ArrayList<>(HISTORY + 1);
    /**
     * Never reset, not even on reload, so a version number is never handed out twice.
     */
    private static int nextVersion = 1;
    private static int logs;
    /**
     * Set once and never cleared; a resource reload does not re-enable capture.
     */
    private static boolean captureFailed;
    private static final Vector3f T0 = new Vector3f();
    private static final Vector3f T1 = new Vector3f();

    // Per-frame capture memo: the frame and raw bit patterns of the last capture that matched the
    // live directions. Later captures in the same frame with bit-identical raw directions return
    // right away.
    private static long steadyFrame = -1L;
    private static int steadyX0, steadyY0, steadyZ0, steadyX1, steadyY1, steadyZ1;

    /** Snapshot of the live directions, or null while nothing is stabilized. */
    @Nullable
    public static Dirs current() {
        return current;
    }

    /** The live directions' {@link Dirs#version} (0 while nothing is stabilized). */
    public static int version() {
        // Read once, so the null check and the version come from the same snapshot.
        Dirs d = current;
        return d == null ? 0 : d.version;
    }

    public static void register(IEventBus modEventBus) {
        modEventBus.addListener(EndClientResourceReloadEvent.class, e -> onResourceReload());
    }

    /**
     * Capture hook: call with the block entity being rendered; reads the current shader light
     * directions and advances the stabilization.
     */
    public static void capture(@Nullable BlockEntity be) {
        if (captureFailed) {
            return;
        }
        // Only real (non-virtual) block entities drive the replica.
        if (!(be instanceof SmartBlockEntity sbe) || sbe.isVirtual()) {
            return;
        }
        // Only block entities of the client's main level drive the replica.
        if (be.getLevel() == null || be.getLevel() != Minecraft.getInstance().level) {
            return;
        }
        Vector3f[] dirs;
        float x0;
        float y0;
        float z0;
        float x1;
        float y1;
        float z1;
        boolean diffuse;
        try {
            // A null array or one shorter than two entries throws here and lands in the catch
            // below.
            dirs = RenderSystemAccessor.catnip$getShaderLightDirections();
            // Fast path: same frame and bit-identical raw directions as the last steady capture.
            if (steadyFrame >= 0L && BeRenderCpuSwitches.gaugeShadingFastCapture
                    && steadyFrame == BeReplay.frameIndex() && sameRaw(dirs)) {
                return;
            }
            // Normalized copies; the raw vectors are left untouched.
            T0.set(dirs[0]).normalize();
            T1.set(dirs[1]).normalize();
            x0 = T0.x;
            y0 = T0.y;
            z0 = T0.z;
            x1 = T1.x;
            y1 = T1.y;
            z1 = T1.z;
            // No diffuse is baked in while a shader pack is in use.
            diffuse = !ShadersModHelper.isShaderPackInUse();
        } catch (Throwable t) {
            // Any readback failure disables the replica for good.
            captureFailed = true;
            LOGGER.warn("[CTC] Could not read the shader light directions - factory gauge GPU parts stay on the CPU", t);
            return;
        }
        Dirs cur = current;
        if (cur != null && cur.same(x0, y0, z0, x1, y1, z1, diffuse)) {
            candidate = null;
            // Arm the fast path for the rest of this frame.
            steadyFrame = BeReplay.frameIndex();
            // These are the raw bits of the un-normalized vectors, so the fast path can skip
            // normalizing on later calls.
            steadyX0 = Float.floatToRawIntBits(dirs[0].x);
            steadyY0 = Float.floatToRawIntBits(dirs[0].y);
            steadyZ0 = Float.floatToRawIntBits(dirs[0].z);
            steadyX1 = Float.floatToRawIntBits(dirs[1].x);
            steadyY1 = Float.floatToRawIntBits(dirs[1].y);
            steadyZ1 = Float.floatToRawIntBits(dirs[1].z);
            return;
        }
        // New or changing directions: they must be seen STABLE_CAPTURES times in a row before
        // they replace the live ones.
        steadyFrame = -1L;
        if (candidate != null && candidate.same(x0, y0, z0, x1, y1, z1, diffuse)) {
            candidateSeen++;
            // cur is null only before the first adoption. That adoption already happens at the
            // first sighting, in the else branch.
            if (candidateSeen < STABLE_CAPTURES && cur != null) {
                return;
            }
        } else {
            // Version 0 is a placeholder. An adopted set gets its own Dirs carrying a real
            // version.
            candidate = new Dirs(x0, y0, z0, x1, y1, z1, diffuse, 0);
            candidateSeen = 1;
            if (cur != null) {
                // First sighting of new directions while others are live.
                return;
            }
        }
        // Stable (or first-ever) directions: reuse a matching recent version so its baked meshes
        // stay valid, otherwise mint a new version.
        candidate = null;
        Dirs adopted = null;
        for (int i = 0; i < history.size(); i++) {
            if (history.get(i).same(x0, y0, z0, x1, y1, z1, diffuse)) {
                // Removing the entry and re-adding it at index 0 keeps the list newest first
                // without duplicating it.
                adopted = history.remove(i);
                break;
            }
        }
        boolean reused = adopted != null;
        if (!reused) {
            adopted = new Dirs(x0, y0, z0, x1, y1, z1, diffuse, nextVersion++);
        }
        history.add(0, adopted);
        current = adopted;
        // Trim the history and cull the caches of versions that left it.
        while (history.size() > HISTORY) {
            history.remove(history.size() - 1);
        }
        // This also runs on reuse. Only versions pushed past HISTORY lose their cached meshes and
        // models.
        dropStaleVersions();
        // The && short-circuits, so logs only counts new versions. Only the first MAX_LOGS of them
        // are logged.
        if (!reused && logs++ < MAX_LOGS) {
            // Diagnostic: the replica parameters vs Flywheel's own.
            LOGGER.info("[CTC] Factory gauge GPU shading: CPU light directions ({}, {}, {}) / ({}, {}, {}), diffuse {}, Flywheel's {} - east-facing diffuse CPU {} vs Flywheel {}",
                    x0, y0, z0, x1, y1, z1, diffuse ? "on" : "off (shader pack)",
                    flywheelDirsString(), diffuse(1, 0, 0, adopted), flywheelEastDiffuse());
        }
    }

    /** Exact bit compare of freshly read raw directions against the capture memo. */
    private static boolean sameRaw(Vector3f[] dirs) {
        Vector3f d0 = dirs[0];
        Vector3f d1 = dirs[1];
        return Float.floatToRawIntBits(d0.x) == steadyX0 && Float.floatToRawIntBits(d0.y) == steadyY0
                && Float.floatToRawIntBits(d0.z) == steadyZ0 && Float.floatToRawIntBits(d1.x) == steadyX1
                && Float.floatToRawIntBits(d1.y) == steadyY1 && Float.floatToRawIntBits(d1.z) == steadyZ1;
    }

    private static void onResourceReload() {
        // Everything rebakes after a reload: reset the stabilization and drop all caches.
        steadyFrame = -1L;
        current = null;
        candidate = null;
        history.clear();
        MESHES.clear();
        dropModels(k -> true);
    }

    /** Drops cached meshes and models of versions no longer in the history. */
    private static void dropStaleVersions() {
        // Meshes have no keep-alive reference, so simply removing them is enough.
        MESHES.keySet().removeIf(key -> !live(key.version()));
        dropModels(k -> !live(k.mesh().version()));
    }

    /** Removes the matching models and releases their keep-alive references. */
    private static void dropModels(Predicate<ModelKey> drop) {
        for (Map.Entry<ModelKey, Model> e : MODELS.entrySet()) {
            // remove(key, value) succeeds for only one caller per mapping, so each stored model is
            // released exactly once, even when drops race.
            if (drop.test(e.getKey()) && MODELS.remove(e.getKey(), e.getValue())) {
                FlwMeshKeepAlive.release(e.getValue());
            }
        }
    }

    private static boolean live(int version) {
        for (Dirs d : history) {
            if (d.version == version) {
                return true;
            }
        }
        return false;
    }

    /** Mesh cache key: model, whether a sprite shift applies, both rotations and the dirs version. */
    private record Key(BakedModel model, boolean shifted, int yBits, int xBits, int version) {
    }

    /**
     * Concurrent maps: model() may race with other callers, and removeIf runs while entries are in
     * use.
     */
    private static final Map<Key, SimpleQuadMesh> MESHES = new ConcurrentHashMap<>();

    /** Model cache key: mesh key plus material, so meshes are shared across materials. */
    private record ModelKey(Key mesh, Material material) {
    }

    private static final Map<ModelKey, Model> MODELS = new ConcurrentHashMap<>();

    private static volatile boolean reflectionFailed;

    /**
     * Holder class: the reflection runs the first time bake touches Fields, not when GpuCpuShading
     * loads.
     */
    private static final class Fields {
        static final Field TEMPLATE;
        static final Field SWAPS;
        static final Field INVERT;

        static {
            Field t = null;
            Field s = null;
            Field i = null;
            try {
                t = ShadeSeparatingSuperByteBuffer.class.getDeclaredField("template");
                s = ShadeSeparatingSuperByteBuffer.class.getDeclaredField("shadeSwapVertices");
                i = ShadeSeparatingSuperByteBuffer.class.getDeclaredField("invertFakeDiffuseNormal");
                t.setAccessible(true);
                s.setAccessible(true);
                i.setAccessible(true);
            } catch (Throwable e) {
                // Any failure leaves all fields null, which disables the replica.
                t = null;
                s = null;
                i = null;
                LOGGER.warn("[CTC] Could not read catnip's SuperByteBuffer template - factory gauge GPU parts keep Flywheel's shading", e);
            }
            TEMPLATE = t;
            SWAPS = s;
            INVERT = i;
        }
    }

    private GpuCpuShading() {
    }

    /**
     * The shaded Flywheel model for this part and rotation, or null when there are no stabilized
     * directions, the replica is unavailable, or the part can't be baked. Models are cached per
     * part, rotation, dirs version and material.
     */
    @Nullable
    public static Model model(PartialModel partial, BlockState state, @Nullable SpriteShiftEntry shift, float yRot, float xRot,
            Material material) {
        Dirs dirs = current;
        if (dirs == null || reflectionFailed) {
            return null;
        }
        BakedModel baked = partial.get();
        if (baked == null) {
            return null;
        }
        // Rotations are keyed by their bits, so 0.0 and -0.0 produce separate cache entries.
        Key key = new Key(baked, shift != null, Float.floatToIntBits(yRot), Float.floatToIntBits(xRot), dirs.version);
        ModelKey modelKey = new ModelKey(key, material);
        Model model = MODELS.get(modelKey);
        if (model != null) {
            return model;
        }
        SimpleQuadMesh mesh = MESHES.get(key);
        if (mesh == null) {
            mesh = bake(partial, state, shift, yRot, xRot, dirs);
            if (mesh == null) {
                return null;
            }
            // This clears the whole cache, current versions included; those meshes are rebaked on
            // demand.
            if (MESHES.size() > MAX_CACHE) {
                MESHES.clear();
            }
            // putIfAbsent: a concurrent bake of the same mesh may have won - share one.
            SimpleQuadMesh raced = MESHES.putIfAbsent(key, mesh);
            if (raced != null) {
                mesh = raced;
            }
        }
        model = new SimpleModel(List.<Model.ConfiguredMesh>of(new Model.ConfiguredMesh(material, mesh)));
        // Goes through dropModels so the keep-alive reference of every dropped model is released.
        if (MODELS.size() > MAX_CACHE) {
            dropModels(k -> true);
        }
        Model raced = MODELS.putIfAbsent(modelKey, model);
        // The instance held in MODELS owns one keep-alive reference, which dropModels gives back.
        Model result = FlwMeshKeepAlive.retain(raced != null ? raced : model);
        if (MODELS.get(modelKey) != result) {
            // Not the instance stored in MODELS, so no cache drop will ever release it.
            FlwMeshKeepAlive.release(result);
        }
        return result;
    }

    @Nullable
    private static SimpleQuadMesh bake(PartialModel partial, BlockState state, @Nullable SpriteShiftEntry shift,
            float yRot, float xRot, Dirs dirs) {
        SuperByteBuffer sbb = CachedBuffers.partial(partial, state);
        if (!(sbb instanceof ShadeSeparatingSuperByteBuffer shaded)) {
            // Only shade-separating buffers carry the template this bake reads.
            return null;
        }
        // The static block sets all three fields or none, so checking TEMPLATE covers SWAPS and
        // INVERT too.
        if (Fields.TEMPLATE == null) {
            reflectionFailed = true;
            return null;
        }
        TemplateMesh template;
        int[] swaps;
        boolean invertFake;
        try {
            template = (TemplateMesh) Fields.TEMPLATE.get(shaded);
            swaps = (int[]) Fields.SWAPS.get(shaded);
            invertFake = Fields.INVERT.getBoolean(shaded);
        } catch (Throwable t) {
            if (!reflectionFailed) {
                reflectionFailed = true;
                LOGGER.warn("[CTC] Could not read catnip's SuperByteBuffer template - factory gauge GPU parts keep Flywheel's shading", t);
            }
            return null;
        }
        int vertexCount = template.vertexCount();
        // QUADS mode needs whole quads: 8 vertices are baked, 6 or 0 give no mesh.
        if (vertexCount == 0 || (vertexCount & 3) != 0) {
            return null;
        }
        PoseStack ps = new PoseStack();
        // All three turns rotate about the block center, applied in this order.
        TransformStack.of(ps)
                .rotateCentered(yRot, Direction.UP)
                .rotateCentered(xRot, Direction.EAST)
                // Extra 180-degree turn about Y.
                .rotateCentered((float) Math.PI, Direction.UP);
        Matrix3f normalMat = new Matrix3f(ps.last().normal());
        final boolean applyDiffuse = dirs.diffuse;
        boolean shadedSeg = true;
        int swapIndex = 0;
        // swaps holds ascending vertex indices at which the segment kind flips, starting with a
        // shaded segment. For example, {4, 12} shades vertices 0-3, gives 4-11 the fake diffuse,
        // and shades 12 onward. An index below the current vertex is never reached, so no later
        // flip happens.
        int nextSwap = swaps.length > 0 ? swaps[0] : -1;
        // Diffuse is constant on fake-diffuse segments - hoisted out of the vertex loop.
        float fakeDiffuse = 1f;
        if (applyDiffuse && swaps.length > 0) {
            // Uses the unrotated up or down normal (0, ±1, 0); the part's rotation does not affect
            // the fake-diffuse value.
            fakeDiffuse = diffuse(0f, invertFake ? -1f : 1f, 0f, dirs);
        }
        Vector3f normal = new Vector3f();
        // Sized for the template's vertices plus a little slack.
        ByteBufferBuilder bytes = new ByteBufferBuilder(vertexCount * DefaultVertexFormat.BLOCK.getVertexSize() + 64);
        try {
            BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            for (int i = 0; i < vertexCount; i++) {
                if (i == nextSwap) {
                    shadedSeg = !shadedSeg;
                    nextSwap = ++swapIndex < swaps.length ? swaps[swapIndex] : -1;
                }
                int packedNormal = template.normal(i);
                // Signed bytes over 127: 0x7F gives 1.0, 0x81 gives -1.0 and 0x00 gives 0.
                float nx = (byte) (packedNormal & 0xFF) / 127f;
                float ny = (byte) ((packedNormal >>> 8) & 0xFF) / 127f;
                float nz = (byte) ((packedNormal >>> 16) & 0xFF) / 127f;
                // The rotated normal only feeds the diffuse term; the vertex keeps the template normal.
                normal.set(nx, ny, nz).mul(normalMat);
                int color = template.color(i);
                // Channel order in the packed color is R in the lowest byte, then G, then B, with
                // A in the top byte.
                float r = (color & 0xFF) / 255f;
                float g = (color >>> 8 & 0xFF) / 255f;
                float b = (color >>> 16 & 0xFF) / 255f;
                float a = (color >>> 24 & 0xFF) / 255f;
                if (applyDiffuse) {
                    float d = shadedSeg ? diffuse(normal.x, normal.y, normal.z, dirs) : fakeDiffuse;
                    r *= d;
                    g *= d;
                    b *= d;
                }
                float u = template.u(i);
                float v = template.v(i);
                if (shift != null) {
                    u = shift.getTargetU(u);
                    v = shift.getTargetV(v);
                }
                builder.addVertex(template.x(i), template.y(i), template.z(i))
                        .setColor(r, g, b, a)
                        .setUv(u, v)
                        .setLight(template.light(i))
                        .setNormal(nx, ny, nz);
            }
            MeshData data = builder.build();
            if (data == null) {
                return null;
            }
            try {
                // data is closed once toMesh returns. The outer finally frees the byte buffer even
                // if building or converting throws.
                return ItemMeshCache.toMesh(data, "ctc_gauge:" + partial.modelLocation());
            } finally {
                data.close();
            }
        } finally {
            bytes.close();
        }
    }

    /** Two-light diffuse term: min(1, (max(n.l0, 0) + max(n.l1, 0)) * 0.6 + 0.4). */
    static float diffuse(float nx, float ny, float nz, Dirs d) {
        // Example: l0 = 0.5 and l1 = 0 give 0.5 * 0.6 + 0.4 = 0.7. A normal facing away from both
        // lights gets 0.4, and any sum of 1 or more clamps to 1.
        float l0 = Math.max(0f, d.x0 * nx + d.y0 * ny + d.z0 * nz);
        float l1 = Math.max(0f, d.x1 * nx + d.y1 * ny + d.z1 * nz);
        return Math.min(1f, (l0 + l1) * 0.6f + 0.4f);
    }

    private static String flywheelDirsString() {
        Vector3f[] f = flywheelDirs();
        return f == null ? "light directions unreadable"
                : "light directions (" + f[0].x + ", " + f[0].y + ", " + f[0].z + ") / ("
                + f[1].x + ", " + f[1].y + ", " + f[1].z + ")";
    }

    private static String flywheelEastDiffuse() {
        Vector3f[] f = flywheelDirs();
        if (f == null) {
            return "?";
        }
        // For the east normal (1, 0, 0), each dot product reduces to the light's x component.
        float l0 = Math.max(0f, f[0].x);
        float l1 = Math.max(0f, f[1].x);
        return String.valueOf(Math.min(1f, (l0 + l1) * 0.6f + 0.4f));
    }

    @Nullable
    private static Vector3f[] flywheelDirs() {
        try {
            // Looked up by name. If the class or fields are absent, this returns null and the log
            // shows "unreadable" or "?".
            Class<?> c = Class.forName("dev.engine_room.flywheel.backend.engine.uniform.LevelUniforms");
            Vector3f a = (Vector3f) c.getField("LIGHT0_DIRECTION").get(null);
            Vector3f b = (Vector3f) c.getField("LIGHT1_DIRECTION").get(null);
            // Copies, so the logged values are frozen at the moment of the read.
            return new Vector3f[] {new Vector3f(a), new Vector3f(b)};
        } catch (Throwable t) {
            return null;
        }
    }
}
