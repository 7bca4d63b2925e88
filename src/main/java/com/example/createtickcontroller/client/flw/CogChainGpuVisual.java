package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.GpuOptInSwitches;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.render.RenderTypes;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.util.ShadersModHelper;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws a Bits'n'Bobs cogwheel chain with Flywheel instances instead of the
 * CPU block-entity renderer. Each chain segment gets either a link instance
 * (near or far form) or, close to the camera, a joint instance. When the
 * feature is disabled, a shader pack is active, the chain is out of range or
 * posing fails, the visual drops its instances and hands the chain back to
 * the CPU renderer.
 */
public final class CogChainGpuVisual extends AbstractBlockEntityVisual<KineticBlockEntity> implements SimpleDynamicVisual, SimpleTickableVisual {
    public static final FlwCpuSkipHook HOOK =
            new FlwCpuSkipHook("Bits'n'Bobs CogwheelChainBlockEntityRenderer.renderSafe (cogwheel chains)", 256);
    private static final int VIEW_DISTANCE = 256;
    private static final ResourceLocation CHAIN_LOCATION =
            ResourceLocation.withDefaultNamespace("textures/block/chain.png");
    /** Segment modes. */
    private static final int NEAR = 0;   // segment midpoint between 16 and 48: link mesh
    private static final int FAR = 1;    // midpoint beyond 48: far link mesh
    private static final int CLOSE = 2;  // midpoint within 16: joint mesh
    private static final Seg[] NO_SEGS = new Seg[0];

    private final CogChainGpuHolder holder;
    private final boolean inSubLevel;
    private boolean onGpu;            // holder slot currently points at this visual
    private boolean shapeValid;
    /** The shape this visual last posed (deep-equality detection). */
    private boolean shapeController;
    @Nullable
    private Object[] shapeNodes;
    /** Per-segment pose. */
    private Seg[] segs = NO_SEGS;
    /** Distinct light-sample positions and their light. */
    private BlockPos[] samplePos = new BlockPos[0];
    private int[] sampleLight = new int[0];
    /** Per-node sample indices and the folded light of those samples (size == node count). */
    private int[][] nodeSamples = new int[0][];
    private int[] nodeLight = new int[0];
    /** Texture squish so the chain texture tiles a whole number of times. */
    private float squish;
    @Nullable
    private SectionTrackedVisual.SectionCollector collector;
    @Nullable
    private LongSet reportedSections;

    private static final class Seg {
        int fromNode, toNode;      // chain indices for the per-frame light fold
        /** Accumulated chain length before this segment (V offset). */
        double accBase;
        boolean shipyard;
        Vec3 mid;

        final Matrix4f fastPose = new Matrix4f(); // segment start, aligned along the segment with a 45 deg roll
        float fastLen;
        final Matrix4f closePose = new Matrix4f(); // segment start, unrotated
        float closeLen;
        /** Joint points (4 x xyz) at both ends, relative to the segment start. */
        final float[] ptsE = new float[12];
        final float[] ptsF = new float[12];
        /**
         * -1 means no instance is held, so the next pose creates one.
         */
        int mode = -1;
        /** Instance owned while this segment is drawn. */
        @Nullable
        ChainLinkInstance link;
        @Nullable
        CogChainJointInstance joint;

        void delete() {
            if (link != null) link.delete();
            if (joint != null) joint.delete();
            link = null;
            joint = null;
            mode = -1;
        }
    }

    public CogChainGpuVisual(VisualizationContext ctx, KineticBlockEntity be, float partialTick) {
        super(ctx, be, partialTick);
        // The cast relies on canAttach having been checked before construction.
        this.holder = (CogChainGpuHolder) be; // guaranteed by canAttach
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    /** Whether the block entity is a live, non-virtual chain block entity in the client level. */
    public static boolean canAttach(BlockEntity be) {
        return be instanceof CogChainGpuHolder
                && be instanceof KineticBlockEntity kbe
                && (!kbe.isVirtual()
                && !be.isRemoved()
                && be.getLevel() != null
                && be.getLevel() == Minecraft.getInstance().level
                && CogChainBnb.isChainBlockEntity(be));
    }

    /** The global switch plus the Flywheel item-visual config switch. */
    public static boolean enabled() {
        return GpuOptInSwitches.cogwheelChainsGpu && TickControllerClientConfig.flywheelItems;
    }

    @Override
    public synchronized void beginFrame(DynamicVisual.Context ctx) {
        if (deleted) return;
        // Any of these conditions returns the chain to the CPU renderer before the camera is even
        // read.
        if (!enabled() || blockEntity.isRemoved() || ShadersModHelper.isShaderPackInUse()) {
            fallBack();
            return;
        }
        Vec3 cam = ctx.camera().getPosition();
        if (!HOOK.ready(pos, cam, inSubLevel)
                || !FlwItemVisuals.inRenderRange(level, pos, cam, inSubLevel, VIEW_DISTANCE, blockEntity.getClass())) {
            fallBack();
            return;
        }
        boolean posed;
        // Any throwable from posing, including an error, is treated as a failed pose.
        try {
            posed = pose(cam);
        } catch (Throwable t) {
            posed = false;
        }
        if (!posed) {
            fallBack();
            return;
        }
        // The holder is switched only on the transition onto the GPU, not on every frame.
        if (!onGpu) {
            onGpu = true;
            holder.createTickController$setGpuCogChain(this); // hand the chain links to this visual
        }
    }

    @Override
    public synchronized void tick(TickableVisual.Context ctx) {
    }

    public synchronized void updateLight(float partialTicks) {
    }

    @Override
    public synchronized void update(float partialTick) {
    }

    @Override
    public synchronized void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        collector = sectionCollector;
        // Forget the last report so that the new collector always receives a set.
        reportedSections = null;
        reportSections();
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }

    /**
     * Releases the holder before deleting instances, so the CPU renderer takes the chain back.
     */
    @Override
    protected synchronized void _delete() {
        if (onGpu) {
            onGpu = false;
            holder.createTickController$setGpuCogChain(null);
        }
        clearSegments();
    }

    private void fallBack() {
        if (onGpu) {
            onGpu = false;
            holder.createTickController$setGpuCogChain(null);
        }
        // Clearing and re-reporting happen only when something is held, so repeated fallback
        // frames do no work.
        if (shapeValid || segs.length > 0) {
            clearSegments();
            reportSections();
        }
    }

    private void clearSegments() {
        for (Seg s : segs) s.delete();
        segs = NO_SEGS;
        clearLights();
        shapeValid = false;
        shapeNodes = null;
    }

    /** Sync the pose with the carrier's current chain and speed. Any failure
     * propagates to {@link #beginFrame}'s fallback. Returns {@code true} when
     * every segment is posed. */
    private boolean pose(Vec3 cam) throws Throwable {
        KineticBlockEntity be = blockEntity;
        boolean controller = CogChainBnb.isController(be);
        Object chain = CogChainBnb.chain(be);
        List<?> nodes = controller && chain != null ? CogChainBnb.nodes(chain) : null;

        if (!sameShape(controller, nodes) && !rebuild(controller, nodes)) return false;
        // An empty chain still counts as posed, so the holder is pointed at this visual even
        // though nothing is drawn.
        if (segs.length == 0) return true; // no chain nodes: nothing to draw

        refreshLights();

        // Chain scroll offset from the rotation speed and the render time.
        float rotationsPerTick = CogChainBnb.rotationFactor(be) * be.getSpeed() / 1200.0f;
        Level beLevel = be.getLevel();
        float time = beLevel != null ? AnimationTickHolder.getRenderTime(beLevel) : AnimationTickHolder.getRenderTime();
        // Speed is divided by 1200 ticks per minute, so 60 RPM with a factor of 1 gives 0.05
        // rotations per tick. Zero speed keeps the offset at exactly 0 rather than multiplying by
        // the time.
        float offset = rotationsPerTick == 0.0f ? 0.0f : (float) (2.0 * Math.PI * rotationsPerTick * time);
        float textureSquish = squish;

        // Shipyard segments and carriers in another level always use the near mesh.
        boolean sameLevel = Minecraft.getInstance().level == beLevel;
        for (Seg seg : segs) {
            // Shipyard segments and carriers outside the client level are never far or close, so
            // they always use the near link mesh.
            boolean far = !seg.shipyard && sameLevel && !cam.closerThan(seg.mid, 48.0);
            boolean close = !seg.shipyard && sameLevel && cam.closerThan(seg.mid, 16.0);
            int mode = close ? CLOSE : far ? FAR : NEAR;
            // V offset of this segment along the chain.
            float stretch = (float) (offset + seg.accBase);
            // Joints use only the light at the start node. Links also take the end node's light
            // below.
            int light1 = nodeLight[seg.fromNode];
            if (mode == CLOSE) {
                float minV = stretch * textureSquish;
                float maxV = minV + seg.closeLen * textureSquish;
                CogChainJointInstance inst = seg.joint;
                boolean fresh = false;
                // A joint is kept only while the segment stays CLOSE. Any link is deleted first,
                // and the pose and joint points are copied only at creation.
                if (seg.mode != CLOSE || inst == null) {
                    Model model = CogChainModels.joint();
                    // A missing mesh fails the whole pose, and beginFrame then hands the chain
                    // back to the CPU renderer.
                    if (model == null) return false;
                    // delete() resets mode to -1, so mode must be set again after this call.
                    seg.delete();
                    inst = instancerProvider()
                            .instancer(CogChainJointInstance.TYPE, model)
                            .createInstance();
                    seg.joint = inst;
                    seg.mode = CLOSE;
                    inst.pose.set(seg.closePose);
                    System.arraycopy(seg.ptsE, 0, inst.ptsE, 0, 12);
                    System.arraycopy(seg.ptsF, 0, inst.ptsF, 0, 12);
                    fresh = true;
                }
                // setChanged is called only when an uploaded field differs, so a still chain
                // causes no instance updates.
                if (fresh || inst.vTop != minV || inst.vBottom != maxV || inst.light != light1) {
                    inst.vTop = minV;
                    inst.vBottom = maxV;
                    inst.light = light1;
                    inst.setChanged();
                }
            } else {
                boolean isFar = mode == FAR;
                // The link's V starts 0.025 before the segment, matching the extra 0.05 added to
                // fastLen at rebuild.
                float fastOffset = stretch - 0.025f;
                // Far links get a fixed V range of 0 to 0.0625, so they show no scrolling.
                float minV = isFar ? 0.0f : fastOffset * textureSquish;
                float maxV = isFar ? 0.0625f : minV + seg.fastLen * textureSquish;
                int light2 = nodeLight[seg.toNode];
                ChainLinkInstance inst = seg.link;
                boolean fresh = false;
                // One link instance serves both NEAR and FAR. It is replaced only when coming from
                // CLOSE or when none exists, because its pose and length never change after
                // rebuild.
                if (seg.mode == CLOSE || inst == null) {
                    Model model = ChainLinkModels.model();
                    if (model == null) return false;
                    seg.delete();
                    inst = instancerProvider()
                            .instancer(ChainLinkInstance.TYPE, model)
                            .createInstance();
                    seg.link = inst;
                    inst.pose.set(seg.fastPose);
                    inst.len = seg.fastLen;
                    fresh = true;
                }
                // Set every frame so that a NEAR/FAR swap on a reused link is recorded.
                seg.mode = mode;
                int farFlag = isFar ? 1 : 0;
                // Pose and length are fixed at rebuild; only the far flag, V range
                // and lights change afterwards
                if (fresh || inst.far != farFlag || inst.vTop != minV || inst.vBottom != maxV
                        || inst.light1 != light1 || inst.light2 != light2) {
                    inst.far = farFlag;
                    inst.vTop = minV;
                    inst.vBottom = maxV;
                    inst.light1 = light1;
                    inst.light2 = light2;
                    inst.setChanged();
                }
            }
        }
        return true;
    }

    /** Same-shape check without allocating: controller flag + node count + a deep
     * {@code equals} walk over the nodes. */
    private boolean sameShape(boolean controller, @Nullable List<?> nodes) {
        if (!shapeValid || controller != shapeController) return false;
        // nodes is null for a non-controller or a missing chain, and it matches only a null
        // snapshot.
        if (nodes == null) return shapeNodes == null;
        Object[] snap = shapeNodes;
        if (snap == null || nodes.size() != snap.length) return false;
        for (int i = 0; i < snap.length; i++) {
            if (!snap[i].equals(nodes.get(i))) return false;
        }
        return true;
    }

    /** Rebuild every segment from the current nodes: poses, joint points,
     * V anchors and light samples. Allocation happens only here. */
    private boolean rebuild(boolean controller, @Nullable List<?> nodes) throws Throwable {
        for (Seg s : segs) s.delete();
        segs = NO_SEGS;
        shapeValid = false;
        shapeController = controller;
        // An array copy is kept so that changes made later to the live list are caught by the
        // equals walk.
        shapeNodes = nodes == null ? null : nodes.toArray();
        Object[] snap = shapeNodes;
        final int size = snap == null ? 0 : snap.length;
        if (size == 0) {
            clearLights();
            shapeValid = true;
            reportSections();
            return true;
        }
        BlockPos tilePos = blockEntity.getBlockPos();
        Vec3 origin = Vec3.atLowerCornerOf(tilePos);

        // Absolute node positions and the texture squish over the total chain length.
        Vec3[] p = new Vec3[size];
        for (int j = 0; j < size; j++) p[j] = CogChainBnb.position(snap[j]).add(origin);
        double totalChainDistance = 0.0;
        // The modulo adds the distance from the last node back to the first, because the chain is
        // a closed loop.
        for (int i = 0; i < size; i++) totalChainDistance += p[i].distanceTo(p[(i + 1) % size]);
        // Total 10.4 gives ceil 11 and a squish of about 1.0577, so the texture repeats exactly 11
        // times round the loop. A zero-length chain gives 0/0, which is NaN and is rejected below.
        float squish = (float) (Math.ceil(totalChainDistance) / totalChainDistance);
        if (!Float.isFinite(squish)) return false; // degenerate chain: CPU renderer keeps it

        // accBase is the chain length before each segment.
        BlockPos visual = getVisualPosition();
        Vec3 center = Vec3.atCenterOf(tilePos);
        Seg[] built = new Seg[size];
        double accumulatedUV = 0.0;
        for (int i = 0; i < size; i++) {
            // neighbouring nodes {i-1, i, i+1, i+2}, wrapping around
            Vec3 a = p[(size + i - 1) % size];
            Vec3 b = p[i];
            Vec3 c = p[(i + 1) % size];
            Vec3 d = p[(i + 2) % size];
            Seg seg = new Seg();
            seg.accBase = accumulatedUV;
            accumulatedUV += b.distanceTo(c);

            // Segments run from node i+1 to node i
            Vec3 from = c;
            Vec3 to = b;
            seg.fromNode = (i + 1) % size;
            seg.toNode = i;
            Vec3 offset = to.subtract(from);
            // 57.2957763671875 converts radians to degrees for the rotate calls below.
            double yaw = 57.2957763671875 * Mth.atan2(offset.x, offset.z);
            double pitch = 57.2957763671875
                    * Mth.atan2(offset.y, offset.multiply(1.0, 0.0, 1.0).length());
            Vec3 modelTranslation = c.subtract(center);
            // The squared threshold of 4.0e12 means at least 2,000,000 blocks from the origin on
            // the containing block.
            seg.shipyard = BlockPos.containing(c).distSqr(Vec3i.ZERO) >= 4.0e12;
            seg.mid = from.lerp(to, 0.5);

            // closePose: the segment start; fastPose: additionally yaw, pitch and a
            // 45-degree roll, offset along the segment.
            PoseStack ms = new PoseStack();
            ms.translate(visual.getX(), visual.getY(), visual.getZ());
            PoseTransformStack chainStack = TransformStack.of(ms);
            chainStack.center();
            chainStack.translate(modelTranslation);
            // closePose is captured before any rotation is applied, so the order of these steps
            // matters.
            ms.pushPose();
            seg.closePose.set(ms.last().pose());
            ms.popPose();
            chainStack.rotateYDegrees((float) yaw);
            chainStack.rotateXDegrees(90.0f - (float) pitch);
            chainStack.rotateYDegrees(45.0f);
            chainStack.translate(0.0f, 0.475f, 0.0f);
            chainStack.uncenter();
            // This translation runs after uncenter and is part of fastPose only.
            ms.translate(0.5, 0.0, 0.5);
            seg.fastPose.set(ms.last().pose());
            seg.fastLen = (float) from.distanceTo(to) + 0.05f;
            seg.closeLen = (float) from.distanceTo(to);

            // Joint points at both ends, stored relative to the segment start
            Vec3[] endPoints = CogChainBnb.jointPoints(from, to, a);
            Vec3[] fromPoint = CogChainBnb.jointPoints(d, from, to);
            // The points are stored relative to from, so the instance pose supplies the absolute
            // position.
            for (int k = 0; k < 4; k++) {
                Vec3 e = endPoints[k].subtract(from);
                Vec3 f = fromPoint[k].subtract(from);
                seg.ptsE[3 * k] = (float) e.x; seg.ptsE[3 * k + 1] = (float) e.y; seg.ptsE[3 * k + 2] = (float) e.z;
                seg.ptsF[3 * k] = (float) f.x; seg.ptsF[3 * k + 1] = (float) f.y; seg.ptsF[3 * k + 2] = (float) f.z;
            }

            // One non-finite segment fails the whole rebuild. segs stays empty and shapeValid
            // stays false, so the next frame tries to rebuild again.
            if (!finite(seg)) return false;
            built[i] = seg;
        }

        // Light samples: distinct close positions per node, folded by the max of
        // block and sky light
        Map<BlockPos, Integer> index = new HashMap<>();
        List<BlockPos> distinct = new ArrayList<>();
        int[][] samples = new int[size][];
        for (int j = 0; j < size; j++) {
            BlockPos[] positions = closePositions((float) p[j].x, (float) p[j].y, (float) p[j].z);
            int[] ids = new int[positions.length];
            for (int k = 0; k < positions.length; k++) {
                Integer id = index.get(positions[k]);
                if (id == null) {
                    id = distinct.size();
                    index.put(positions[k], id);
                    distinct.add(positions[k]);
                }
                ids[k] = id;
            }
            samples[j] = ids;
        }

        // Fields are assigned only after every segment has passed, so a failed rebuild never
        // leaves a partly built chain in place.
        this.squish = squish;
        this.segs = built;
        this.samplePos = distinct.toArray(new BlockPos[0]);
        this.sampleLight = new int[this.samplePos.length];
        this.nodeSamples = samples;
        this.nodeLight = new int[size];
        refreshLights();
        shapeValid = true;
        reportSections();
        return true;
    }

    private static boolean finite(Seg s) {
        if (!Float.isFinite(s.fastLen) || !Double.isFinite(s.accBase)
                || !Double.isFinite(s.mid.x) || !Double.isFinite(s.mid.y) || !Double.isFinite(s.mid.z)
                || !s.fastPose.isFinite() || !s.closePose.isFinite()) return false;
        for (int k = 0; k < 12; k++) {
            if (!Float.isFinite(s.ptsE[k]) || !Float.isFinite(s.ptsF[k])) return false;
        }
        return true;
    }

    /** Base block plus the neighbour across each block boundary the point lies
     * within 0.3 of. */
    private static BlockPos[] closePositions(float x, float y, float z) {
        // The offset from the nearest integer is in [-0.5, 0.5]. When it is under 0.3, the point
        // is near a face. For example, x 5.1 gives fx 0.1 and adds block 4 (WEST), while x 4.9
        // gives base 4 and adds block 5 (EAST).
        float fx = x - Math.round(x);
        float fy = y - Math.round(y);
        float fz = z - Math.round(z);
        BlockPos base = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        List<BlockPos> positions = new ArrayList<>(4);
        positions.add(base);
        if (Math.abs(fx) < 0.3f) positions.add(base.relative(fx > 0.0f ? Direction.WEST : Direction.EAST));
        if (Math.abs(fy) < 0.3f) positions.add(base.relative(fy > 0.0f ? Direction.DOWN : Direction.UP));
        if (Math.abs(fz) < 0.3f) positions.add(base.relative(fz > 0.0f ? Direction.NORTH : Direction.SOUTH));
        // The result holds 1 to 4 positions: the base block plus at most one neighbour per axis.
        return positions.toArray(new BlockPos[0]);
    }

    private static int fold(int[] ids, int[] lights) {
        int light = 0;
        for (int id : ids) light = maximizeLight(light, lights[id]);
        return light;
    }

    /** Per-component max of the block and sky halves of two packed light values. */
    private static int maximizeLight(int lightA, int lightB) {
        // Block light sits in the low 16 bits and sky light in the high 16. For example,
        // 0x00F00050 and 0x00A000D0 fold to 0x00F000D0.
        int block = Math.max(lightA & 0xffff, lightB & 0xffff);
        int sky = Math.max(lightA >>> 16 & 0xffff, lightB >>> 16 & 0xffff);
        return sky << 16 | block;
    }

    private void clearLights() {
        samplePos = new BlockPos[0];
        sampleLight = new int[0];
        nodeSamples = new int[0][];
        nodeLight = new int[0];
    }

    /** Re-samples light at every sample position and folds it per node. */
    private void refreshLights() {
        Level lvl = blockEntity.getLevel();
        // With no level, lights keep their last values, which are zeros straight after a rebuild.
        if (lvl == null) return;
        for (int i = 0; i < samplePos.length; i++) {
            sampleLight[i] = LevelRenderer.getLightColor(lvl, samplePos[i]);
        }
        for (int j = 0; j < nodeSamples.length; j++) {
            nodeLight[j] = fold(nodeSamples[j], sampleLight);
        }
    }

    private void reportSections() {
        SectionTrackedVisual.SectionCollector c = collector;
        if (c == null) return;
        LongSet sections = new LongOpenHashSet();
        // The carrier's section is always reported, even with no samples, so the visual stays
        // tracked.
        sections.add(SectionPos.asLong(pos)); // carrier's own section
        for (BlockPos p : samplePos) sections.add(SectionPos.asLong(p));
        // An unchanged set is not sent to the collector again.
        if (sections.equals(reportedSections)) return;
        reportedSections = sections;
        c.sections(sections);
    }

    public synchronized void selfCheck(
            BlockEntityRenderer<BlockEntity> renderer,
            float partialTicks,
            int light,
            int overlay
    ) {
        List<String> out = new ArrayList<>();
        try {
            selfCheck(renderer, partialTicks, light, overlay, out);
        } catch (Throwable e) {
            out.add("self-check failed: " + e);
        }
        GpuSelfCheck.COG_CHAINS.report(pos, out);
    }

    private void selfCheck(
            BlockEntityRenderer<BlockEntity> renderer,
            float partialTicks,
            int light,
            int overlay,
            List<String> out
    ) {
        if (!shapeValid) {
            out.add("owned without a posed shape");
            return;
        }
        // Run the CPU renderer into a vertex capture, then compare every GPU-posed
        // vertex (position, uv and light) against the CPU output.
        Capture capture = new Capture(16 * Math.max(segs.length, 1) + 64);
        RenderType expected = RenderTypes.chain(CHAIN_LOCATION);
        List<String> types = new ArrayList<>();
        MultiBufferSource source = rt -> {
            if (rt != expected && !types.contains(rt.toString())) types.add(rt.toString());
            return capture;
        };
        PoseStack ms = new PoseStack();
        BlockPos visual = getVisualPosition();
        ms.translate(visual.getX(), visual.getY(), visual.getZ());
        renderer.render(blockEntity, partialTicks, ms, source, light, overlay);
        for (String t : types) {
            out.add("CPU drew render type " + t + ", expected " + expected);
        }
        // Vertices can only be paired by index when the counts match exactly, so a mismatch stops
        // the comparison.
        if (capture.count != 16 * segs.length) {
            out.add("CPU emitted " + capture.count + " vertices, " + (16 * segs.length) + " posed");
            return;
        }
        Vector3f pos = new Vector3f();
        int bad = 0;
        for (int s = 0; s < segs.length; s++) {
            Seg seg = segs[s];
            String where = "segment " + s + " (mode " + seg.mode + ")";
            for (int i = 0; i < 16; i++) {
                int c = 16 * s + i;
                float u, v;
                int vlight;
                if (seg.mode == CLOSE && seg.joint != null) {
                    // Rebuild the vertex from the joint instance's points and pose
                    CogChainJointInstance inst = seg.joint;
                    float[] jv = CogChainModels.jointVertex(i);
                    int k = (int) jv[0];
                    float[] pts = k < 4 ? inst.ptsE : inst.ptsF;
                    int b = 3 * (k & 3);
                    inst.pose.transformPosition(pts[b], pts[b + 1], pts[b + 2], pos);
                    u = jv[1];
                    // The model's V below 0.5 selects the top of the range, and anything else
                    // selects the bottom.
                    v = jv[2] < 0.5f ? inst.vTop : inst.vBottom;
                    vlight = inst.light;
                } else {
                    if (seg.link == null) {
                        out.add(where + ": no instance");
                        break;
                    }
                    ChainLinkInstance inst = seg.link;
                    // Rebuild from the mesh vertex (Y scaled by the instance length),
                    // transformed by the instance's own pose.
                    float[] mv = ChainLinkModels.meshVertex(inst.far != 0, i);
                    inst.pose.transformPosition(mv[0], mv[1] * inst.len, mv[2], pos);
                    u = mv[3];
                    v = mv[4] < 0.5f ? inst.vTop : inst.vBottom;
                    // Mesh vertices at y 0 take the first light and all others take the second.
                    vlight = mv[1] == 0.0f ? inst.light1 : inst.light2;
                }
                float[] cv = capture.v[c];
                boolean posOk = Math.abs(pos.x - cv[0]) <= 1.0e-4f
                        && Math.abs(pos.y - cv[1]) <= 1.0e-4f
                        && Math.abs(pos.z - cv[2]) <= 1.0e-4f;
                // UVs are compared exactly, because both sides compute them from the same floats.
                boolean uvOk = (u == cv[3]) && (v == cv[4]);
                if (!posOk || !uvOk) {
                    // Only the first three mismatches are reported. Position, UV and light
                    // failures share this counter.
                    if (bad++ < 3) {
                        out.add(where + ": vertex " + i + " GPU (" + pos.x + ", " + pos.y + ", " + pos.z
                                + " | " + u + ", " + v + ") vs CPU (" + cv[0] + ", " + cv[1] + ", " + cv[2]
                                + " | " + cv[3] + ", " + cv[4] + ")");
                    }
                }
                // light must match exactly (both are packed ints)
                int cpuLight = capture.light[c];
                if (vlight != cpuLight && bad++ < 3) {
                    out.add(where + ": vertex " + i + " light " + Integer.toHexString(vlight)
                            + " vs CPU " + Integer.toHexString(cpuLight));
                }
            }
        }
    }

    /** Captures the chain render's positions, uvs and light. */
    private static final class Capture implements VertexConsumer {
        final float[][] v; // x,y,z,u,v
        final int[] light; // packed (sky << 16 | block)
        int count;

        Capture(int max) {
            v = new float[max][5];
            light = new int[max];
        }

        /** The vertex currently being written: u/v/light calls set the latest
         * position's attributes, so an overshooting emission must not corrupt
         * a valid vertex - the size mismatch reports it instead. */
        private int cur() {
            // Clamped, so attributes that follow an overflowing vertex land on the last slot
            // instead of going out of bounds.
            return Math.min(count - 1, v.length - 1);
        }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Vertices past capacity are counted but not stored.
            if (count < v.length) {
                v[count][0] = x; v[count][1] = y; v[count][2] = z;
            }
            count++;
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float vCoord) {
            if (count > 0) { v[cur()][3] = u; v[cur()][4] = vCoord; }
            return this;
        }
        @Override public VertexConsumer setUv1(int u, int vCoord) { return this; }
        @Override public VertexConsumer setUv2(int u, int vCoord) {
            // u is the block half and vCoord the sky half, the same layout used by maximizeLight.
            if (count > 0) light[cur()] = (u & 0xffff) | ((vCoord & 0xffff) << 16);
            return this;
        }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }
}
