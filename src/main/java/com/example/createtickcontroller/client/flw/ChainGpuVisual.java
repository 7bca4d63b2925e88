/*
 * Draws a chain conveyor's chains as GPU instances and hands them to the CPU renderer whenever
 * that fails. beginFrame checks the switches, shader packs, the shared hook and render range, then
 * pose keeps one Link per connection that has stats, rebuilds changed links, samples lights and
 * uploads only instances whose inputs moved. Any failure runs fallBack, which unregisters from the
 * block entity's holder and deletes all instances; a successful pose registers this visual.
 * Sections covering the conveyor and link ends are reported when they change, and selfCheck
 * compares the instances with Create's own chain output.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.ClientTickManager;
import com.example.createtickcontroller.client.GpuSkipSwitches;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity.ConnectionStats;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorRenderer;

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

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Position;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the chains of a chain conveyor on the GPU as instances, one per link, and hands them back to
 * Create's CPU renderer whenever the GPU path is switched off, out of range or cannot pose them.
 */
public final class ChainGpuVisual extends AbstractBlockEntityVisual<ChainConveyorBlockEntity>
        implements SimpleDynamicVisual, SimpleTickableVisual {

    /**
     * Shared by every chain visual; beginFrame draws only while its ready check passes for this
     * position, camera and sublevel flag.
     */
    public static final FlwCpuSkipHook HOOK =
            new FlwCpuSkipHook("ChainConveyorRenderer.renderChains (chain conveyor chains)", 256);

    /**
     * The block entity itself, cast without a check, so a visual must only be built for block
     * entities that pass canAttach.
     */
    private final ChainGpuHolder holder;
    /** Whether the conveyor sits in a Sable sublevel. */
    private final boolean inSubLevel;
    /**
     * One entry per connection that has stats, in the order of the block entity's connections.
     */
    private final List<Link> links = new ArrayList<>();
    /** Whether this visual is registered with the tile's {@link ChainGpuHolder}, so it isn't re-registered every frame. */
    private boolean onGpu;
    /**
     * Packed block and sky light at the conveyor, shared as the start light of every link.
     */
    private int light1;
    /**
     * Null until Flywheel supplies a collector; reportSections does nothing before then.
     */
    @Nullable
    private SectionTrackedVisual.SectionCollector collector;
    /**
     * The section set last sent to the collector, used to skip sending an identical set.
     */
    @Nullable
    private LongSet reportedSections;

    public ChainGpuVisual(VisualizationContext ctx, ChainConveyorBlockEntity be, float partialTick) {
        super(ctx, be, partialTick);
        holder = (ChainGpuHolder) be;
        inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    /**
     * A visual can attach only to a holder-capable, real, live block entity in the level the
     * client is currently showing.
     */
    public static boolean canAttach(ChainConveyorBlockEntity be) {
        return be instanceof ChainGpuHolder && !be.isVirtual() && !be.isRemoved()
                && be.getLevel() != null && be.getLevel() == Minecraft.getInstance().level;
    }

    /**
     * Whether the GPU chain path is switched on.
     */
    public static boolean enabled() {
        // Both switches must be on; turning either off makes the next beginFrame fall back.
        return GpuSkipSwitches.chainConveyorChainsGpu && TickControllerClientConfig.flywheelItems;
    }

    /**
     * Each frame passes four gates in order: deleted, switches or shader pack or removal, hook and
     * render range, then posing; only when all pass does the visual stay on the GPU.
     */
    @Override
    public synchronized void beginFrame(DynamicVisual.Context ctx) {
        if (deleted) {
            return;
        }
        // A shader pack in use also sends the chains back to the CPU renderer.
        if (!enabled() || blockEntity.isRemoved() || ShadersModHelper.isShaderPackInUse()) {
            fallBack();
            return;
        }
        Camera camera = ctx.camera();
        Vec3 cam = camera.getPosition();
        // Only draw while the CPU hook allows it and the conveyor is in render range.
        if (!HOOK.ready(pos, cam, inSubLevel)
                || !FlwItemVisuals.inRenderRange(level, pos, cam, inSubLevel, VIEW_DISTANCE, blockEntity.getClass())) {
            fallBack();
            return;
        }
        // An exception while posing counts as a failed pose, so the CPU renderer draws the chains
        // instead of the frame breaking.
        boolean posed;
        try {
            posed = pose(cam);
        } catch (RuntimeException e) {
            posed = false;
        }
        if (!posed) {
            fallBack();
            return;
        }
        // Registration comes only after a successful pose, so the holder never points at this
        // visual while it has no posed instances.
        if (!onGpu) {
            onGpu = true;
            holder.createTickController$setGpuChains(this);
        }
    }

    /**
     * Nothing runs per tick; links, lights and animation are all handled in beginFrame.
     */
    @Override
    public synchronized void tick(TickableVisual.Context ctx) {
    }

    /**
     * Empty: lights are refreshed while posing in {@link #beginFrame}.
     */
    public synchronized void updateLight(float partialTick) {
    }

    @Override
    public synchronized void update(float partialTick) {
    }

    /**
     * Clearing reportedSections forces the current set to be sent to the new collector even if it
     * equals the last one sent.
     */
    @Override
    public synchronized void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        collector = sectionCollector;
        reportedSections = null;
        reportSections();
    }

    /**
     * No instances are offered for the block-breaking overlay.
     */
    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }

    /**
     * Unregisters first, then deletes the instances; sections are not reported since the visual is
     * gone.
     */
    @Override
    protected synchronized void _delete() {
        if (onGpu) {
            onGpu = false;
            holder.createTickController$setGpuChains(null);
        }
        for (Link link : links) {
            link.delete();
        }
        links.clear();
    }

    /**
     * Hands the chains back to the CPU renderer and deletes the instances, so no stale chains stay
     * drawn.
     */
    private void fallBack() {
        // Unregistering happens even when there are no links, so the holder is cleared on every
        // fallback.
        if (onGpu) {
            onGpu = false;
            holder.createTickController$setGpuChains(null);
        }
        // With no links there is nothing to delete and no section change to report.
        if (links.isEmpty()) {
            return;
        }
        for (Link link : links) {
            link.delete();
        }
        links.clear();
        reportSections();
    }

    /**
     * Places every link for this frame; returns false when the CPU renderer has to draw them instead.
     */
    private boolean pose(Vec3 cam) {
        // Builds or reuses links, reports section changes, refreshes lights, then updates each
        // instance; returning false part way leaves already-posed links in place for fallBack to
        // delete.
        ChainConveyorBlockEntity be = blockEntity;
        Map<BlockPos, ConnectionStats> statsMap = be.connectionStats;
        if (statsMap == null) {
            return false; // not synced yet
        }
        // Links follow the connections that have stats, in order; a link is rebuilt when its target
        // or stats change.
        int linkIndex = 0;
        boolean structure = false;
        // Connections without stats are skipped, so links stay dense; with connections A, B and C
        // where B has no stats, links[0] is A and links[1] is C.
        for (BlockPos target : be.connections) {
            ConnectionStats stats = statsMap.get(target);
            if (stats == null) {
                continue;
            }
            if (linkIndex < links.size()) {
                Link link = links.get(linkIndex);
                // Stats are compared by reference, so a newly synced stats object rebuilds the
                // link even if its values are equal.
                if (link.stats != stats || !link.target.equals(target)) {
                    setUp(link, target, stats);
                    structure = true;
                }
            } else {
                Link link = new Link();
                setUp(link, target, stats);
                links.add(link);
                structure = true;
            }
            linkIndex++;
        }
        // Links beyond the last connection with stats are deleted from the end, so indices of the
        // kept links stay aligned.
        while (links.size() > linkIndex) {
            links.remove(links.size() - 1).delete();
            structure = true;
        }
        if (structure) {
            reportSections();
        }

        // Lights are sampled every frame, so light changes reach the instances without any
        // rebuild.
        refreshLights();
        float animation = animation(be);
        Minecraft mc = Minecraft.getInstance();
        // The sublevel distance check needs the client level, so in any other level links are
        // always near.
        boolean sameLevel = mc.level == be.getLevel();

        for (Link link : links) {
            boolean far;
            if (sameLevel) {
                // Sable-aware distance check against the mip distance.
                int closer = closerThanMip(mc.level, cam, link.midX, link.midY, link.midZ);
                if (closer < 0) {
                    return false; // sublevel distance unreadable: the CPU renderer draws the chains
                }
                far = closer == 0;
            } else {
                far = false;
            }

            ChainLinkInstance instance = link.instance;
            boolean fresh = false;
            // Instances are created lazily, one per link, from the shared chain model.
            if (instance == null) {
                Model model = ChainLinkModels.model();
                if (model == null) {
                    return false; // no model: leave it to the CPU renderer
                }
                instance = instancerProvider().instancer(ChainLinkInstance.TYPE, model).createInstance();
                link.instance = instance;
                fresh = true;
            }
            link.far = far;

            // Far chains use a fixed sliver of the texture; near chains scroll with the animation.
            int farFlag = far ? 1 : 0;
            // For a near link with animation -0.2 and length 3.5, V runs from -0.2 to 3.3; a far
            // link always uses 0 to 0.0625.
            float minV = far ? 0 : animation;
            float maxV = far ? .0625f : animation + link.length;
            // Uploads only when a value the instance holds differs or setUp marked the pose dirty;
            // a fresh instance is always written.
            if (fresh || instance.far != farFlag || instance.vTop != minV
                    || instance.vBottom != maxV || instance.light1 != light1
                    || instance.light2 != link.light2 || instance.len != link.length
                    || link.poseDirty) {
                link.poseDirty = false;
                instance.pose.set(link.pose);
                instance.far = farFlag;
                instance.len = link.length;
                instance.vTop = minV;
                instance.vBottom = maxV;
                instance.light1 = light1;
                instance.light2 = link.light2;
                instance.setChanged();
            }
        }
        return true;
    }

    /**
     * Stores the link's target and stats, bakes its pose, and derives length, middle and end
     * position; sets poseDirty so the next pose uploads.
     */
    private void setUp(Link link, BlockPos target, ConnectionStats stats) {
        link.target = target;
        link.stats = stats;
        // Same transform as Create's chain renderer, baked into the link's pose.
        Vec3 diff = stats.end().subtract(stats.start());
        // The constant converts atan2's radians to degrees; yaw is the heading in the horizontal
        // plane and pitch the rise over horizontal length.
        double yaw = 57.2957763671875 * Mth.atan2(diff.x, diff.z);
        double pitch = 57.2957763671875 * Mth.atan2(diff.y, diff.multiply(1, 0, 1).length());
        BlockPos tilePos = blockEntity.getBlockPos();
        Vec3 startOffset = stats.start().subtract(Vec3.atCenterOf(tilePos));

        PoseStack ms = new PoseStack();
        BlockPos visual = getVisualPosition();
        // Translating by the visual position first puts the pose in Flywheel's visual space, so
        // instances need no per-frame translation.
        ms.translate(visual.getX(), visual.getY(), visual.getZ());
        chainTransform(ms, startOffset, yaw, pitch);
        link.pose.set(ms.last().pose());
        link.poseDirty = true;

        link.length = stats.chainLength();
        // Distance to the strip's middle decides far from near.
        Vec3 mid = Vec3.atCenterOf(tilePos).add(target.getX() / 2f, target.getY() / 2f, target.getZ() / 2f);
        link.midX = mid.x; link.midY = mid.y; link.midZ = mid.z;
        // Absolute end block, used for the end light and its section.
        link.endPos = tilePos.offset(target);
    }

    /**
     * {@code TransformStack.of(ms).center().translate(startOffset).rotateYDegrees(yaw)
     * .rotateXDegrees(90 - pitch).rotateYDegrees(45).translate(0,.5,0).uncenter(); ms.translate(.5,0,.5)}.
     */
    private static void chainTransform(PoseStack ms, Vec3 startOffset, double yaw, double pitch) {
        // The final translate goes straight to the PoseStack, after TransformStack's uncenter.
        PoseTransformStack chain = TransformStack.of(ms);
        chain.center();
        chain.translate(startOffset);
        chain.rotateYDegrees((float) yaw);
        chain.rotateXDegrees(90 - (float) pitch);
        chain.rotateYDegrees(45);
        chain.translate(0, .5f, 0);
        chain.uncenter();
        ms.translate(.5, 0, .5);
    }

    /**
     * The chain texture's scroll offset, in [-0.5, 0.5).
     */
    private static float animation(ChainConveyorBlockEntity be) {
        // The texture cycles once per 360 / |speed| render ticks: speed 36 at render time 25 gives
        // 2.5, wrapped to 0.5, returning 0.
        float speed = be.getSpeed() * ClientTickManager.getAnimationSpeedMultiplier(be);
        // At speed zero the divisor is infinite, time becomes 0 and the result is -0.5, so a
        // stopped chain holds still.
        float time = AnimationTickHolder.getRenderTime(be.getLevel()) / (360f / Math.abs(speed));
        time %= 1;
        // Java's % keeps the sign, so a negative remainder is shifted into [0, 1) before centring.
        if (time < 0) {
            time += 1;
        }
        return time - 0.5f;
    }

    /**
     * Samples block and sky light at the conveyor and at each link's end, straight off the level.
     */
    private void refreshLights() {
        BlockPos tilePos = blockEntity.getBlockPos();
        // LightTexture.pack combines block and sky light into one int, the form the instances and
        // Create's renderer both take.
        light1 = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, tilePos),
                level.getBrightness(LightLayer.SKY, tilePos));
        for (Link link : links) {
            link.light2 = LightTexture.pack(level.getBrightness(LightLayer.BLOCK, link.endPos),
                    level.getBrightness(LightLayer.SKY, link.endPos));
        }
    }

    /**
     * Reports the conveyor's section plus each link end's section; ends in a shared section
     * collapse into one entry.
     */
    private void reportSections() {
        SectionTrackedVisual.SectionCollector sink = collector;
        if (sink == null) {
            return;
        }
        LongSet sections = new LongOpenHashSet();
        sections.add(SectionPos.asLong(pos));
        for (Link link : links) {
            sections.add(SectionPos.asLong(link.endPos));
        }
        // Sending is skipped when the set equals the last one sent, so unchanged frames cost one
        // set build.
        if (sections.equals(reportedSections)) {
            return;
        }
        reportedSections = sections;
        sink.sections(sections);
    }

    // ---- driver -----------------------------------------------------------------------------------

    /**
     * Links whose middle is closer than this use the near model; farther ones use the far model.
     */
    private static final double MIP_DISTANCE = 48.0;

    /**
     * {@code 1} when the point is closer than {@link #MIP_DISTANCE}, {@code 0} when not, and {@code -1}
     * when sublevel state cannot be read, so the caller drops the whole set to the CPU renderer this
     * frame.
     */
    static int closerThanMip(Level clientLevel, Vec3 cam, double x, double y, double z) {
        // The volatile read lets most calls skip the synchronized resolve once a final state is
        // stored.
        int state = sableState;
        if (state == UNRESOLVED) {
            state = resolveSable();
        }
        if (state == NO_SABLE) {
            // Compared squared: a point 50 blocks away gives 2500, not below 2304, so it is far.
            return cam.distanceToSqr(x, y, z) < MIP_DISTANCE * MIP_DISTANCE ? 1 : 0;
        }
        // A BROKEN lookup returns -1 on every call, so conveyors in this level always go to the
        // CPU renderer.
        if (state != RESOLVED) {
            return -1;
        }
        try {
            Object helper = sableHelperField.get(null);
            if (helper == null) {
                return -1;
            }
            // invokeExact needs the exact adapted signature, hence the Position cast on the camera
            // and the double cast on the result.
            double dist = (double) sableDist.invokeExact(helper, clientLevel, (Position) cam, x, y, z);
            return dist < MIP_DISTANCE * MIP_DISTANCE ? 1 : 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Sable lookup state, resolved on the first sublevel read rather than at class load.
     */
    private static final int UNRESOLVED = 0, NO_SABLE = 1, RESOLVED = 2, BROKEN = 3;
    /**
     * Volatile so a thread reading RESOLVED also sees the field and handle, which are written
     * before the state.
     */
    private static volatile int sableState = UNRESOLVED;
    private static Field sableHelperField;
    private static MethodHandle sableDist;

    /**
     * Synchronized with a recheck, so only one thread runs the reflection and later callers get
     * the stored state.
     */
    private static synchronized int resolveSable() {
        if (sableState != UNRESOLVED) {
            return sableState;
        }
        Class<?> sable;
        try {
            sable = Class.forName("dev.ryanhcode.sable.Sable");
        } catch (Throwable t) {
            // The class being absent is a normal case: plain squared distance is used from then
            // on.
            return sableState = NO_SABLE;
        }
        try {
            Field field = sable.getField("HELPER");
            MethodHandle handle = MethodHandles.publicLookup().unreflect(field.getType().getMethod(
                    "distanceSquaredWithSubLevels",
                    Level.class, Position.class, double.class, double.class, double.class));
            // Object-typed receiver, so the helper can be passed without naming its type.
            sableDist = handle.asType(MethodType.methodType(double.class, Object.class,
                    Level.class, Position.class, double.class, double.class, double.class));
            // The field is stored only after the handle is built, so a failure part way leaves
            // neither in use.
            sableHelperField = field;
            return sableState = RESOLVED;
        } catch (Throwable t) {
            return sableState = BROKEN;
        }
    }

    // ---- self-check -------------------------------------------------------------------------------

    /**
     * Compares the posed instances against what Create's {@code ChainConveyorRenderer.renderChain}
     * emits for the same links and reports the mismatches.
     */
    public synchronized void selfCheck() {
        // Any exception becomes one report line, so a failing check still reports what it
        // collected.
        List<String> out = new ArrayList<>();
        try {
            selfCheck(out);
        } catch (RuntimeException e) {
            out.add("self-check failed: " + e);
        }
        GpuSelfCheck.CHAINS.report(pos, out);
    }

    private void selfCheck(List<String> out) {
        ChainConveyorBlockEntity be = blockEntity;
        float animation = animation(be);
        Minecraft mc = Minecraft.getInstance();
        // Uses the block entity render dispatcher's camera, the one the CPU path sees.
        Vec3 cam = mc.getBlockEntityRenderDispatcher().camera.getPosition();
        BlockPos tilePos = be.getBlockPos();
        Level lvl = be.getLevel();
        int cpuLight1 = LightTexture.pack(lvl.getBrightness(LightLayer.BLOCK, tilePos), lvl.getBrightness(LightLayer.SKY, tilePos));
        int linkIndex = 0;
        Capture capture = new Capture();
        for (BlockPos blockPos : be.connections) {
            ConnectionStats stats = be.connectionStats.get(blockPos);
            if (stats == null) {
                continue;
            }
            String where = "chain to " + blockPos.toShortString();
            // Connections past the posed links still advance linkIndex, so the final count
            // compares connections with stats against links.
            if (linkIndex >= links.size()) {
                out.add(where + ": not posed");
                linkIndex++;
                continue;
            }
            Link link = links.get(linkIndex++);
            ChainLinkInstance inst = link.instance;
            if (inst == null) {
                out.add(where + ": no instance");
                continue;
            }

            // What the CPU renderer would use for this link.
            Vec3 diff = stats.end().subtract(stats.start());
            double yaw = 57.2957763671875 * Mth.atan2(diff.x, diff.z);
            double pitch = 57.2957763671875 * Mth.atan2(diff.y, diff.multiply(1, 0, 1).length());
            Vec3 startOffset = stats.start().subtract(Vec3.atCenterOf(tilePos));
            BlockPos endPos = tilePos.offset(blockPos);
            int cpuLight2 = LightTexture.pack(
                    lvl.getBrightness(LightLayer.BLOCK, endPos), lvl.getBrightness(LightLayer.SKY, endPos));
            // Same near/far decision as pose().
            Vec3 mid = Vec3.atCenterOf(tilePos).add(
                    blockPos.getX() / 2f, blockPos.getY() / 2f, blockPos.getZ() / 2f);
            // -1 from the distance lookup counts as near here, as does a level other than the
            // client's.
            int closer = mc.level == be.getLevel() ? closerThanMip(mc.level, cam, mid.x, mid.y, mid.z) : 1;
            boolean far = closer == 0;
            if (link.far != far) {
                out.add(where + ": far " + link.far + " posed, " + far + " expected");
            }
            if (cpuLight1 != inst.light1) {
                out.add("light:" + where + " start light " + Integer.toHexString(inst.light1) + " posed, " + Integer.toHexString(cpuLight1) + " now");
            }
            if (cpuLight2 != inst.light2) {
                out.add("light:" + where + " end light " + Integer.toHexString(inst.light2) + " posed, " + Integer.toHexString(cpuLight2) + " now");
            }

            // Create's chain transform, built the way the CPU renderer builds it.
            PoseStack ms = new PoseStack();
            BlockPos visual = getVisualPosition();
            ms.translate(visual.getX(), visual.getY(), visual.getZ());
            // The chain transform is pushed and popped so the visual-position translation is left
            // as CPU rendering would see it.
            ms.pushPose();
            PoseTransformStack chain = TransformStack.of(ms);
            chain.center();
            chain.translate(startOffset);
            chain.rotateYDegrees((float) yaw);
            chain.rotateXDegrees(90 - (float) pitch);
            chain.rotateYDegrees(45);
            chain.translate(0, .5f, 0);
            chain.uncenter();
            capture.reset();
            // Renders into Capture with the current light samples, so stale instance lights show
            // up as light lines.
            ChainConveyorRenderer.renderChain(ms, type -> capture, animation, stats.chainLength(), cpuLight1, cpuLight2, far);
            ms.popPose();
            // Vertices are compared by index, so any other count makes the comparison meaningless
            // and the link is skipped.
            if (capture.count != 16) {
                out.add(where + ": Create emitted " + capture.count + " vertices, 16 expected");
                continue;
            }

            Vector3f worldPos = new Vector3f();
            int bad = 0;
            for (int i = 0; i < 16; i++) {
                float[] meshVertex = ChainLinkModels.meshVertex(link.far, i);
                // Mesh Y is scaled by the link length, matching how the instance stretches its
                // unit mesh.
                inst.pose.transformPosition(meshVertex[0], meshVertex[1] * inst.len, meshVertex[2], worldPos);
                // Mesh V below 0.5 selects the top V, otherwise the bottom; mesh Y of 0 selects
                // the start light, anything else the end light.
                float v = meshVertex[4] < .5f ? inst.vTop : inst.vBottom;
                int light = meshVertex[1] == 0 ? inst.light1 : inst.light2;
                float[] cpuVertex = capture.v[i];
                boolean posOk = Math.abs(worldPos.x - cpuVertex[0]) <= 1e-4f
                        && Math.abs(worldPos.y - cpuVertex[1]) <= 1e-4f
                        && Math.abs(worldPos.z - cpuVertex[2]) <= 1e-4f;
                boolean uvOk = Math.abs(meshVertex[3] - cpuVertex[3]) <= 1e-6f
                        && Math.abs(v - cpuVertex[4]) <= 1e-5f;
                int cpuLight = capture.light[i];
                // Only the first two mismatching vertices of each link are listed, keeping the
                // report short.
                if ((!posOk || !uvOk) && bad++ < 2) {
                    out.add(where + ": vertex " + i
                            + " GPU (" + worldPos.x + ", " + worldPos.y + ", " + worldPos.z + " | " + meshVertex[3] + ", " + v + ")"
                            + " vs CPU (" + cpuVertex[0] + ", " + cpuVertex[1] + ", " + cpuVertex[2] + " | " + cpuVertex[3] + ", " + cpuVertex[4] + ")");
                }
                // Only compare vertex light while the posed samples are still current; stale ones are
                // reported above.
                if (light != cpuLight && cpuLight1 == inst.light1 && cpuLight2 == inst.light2) {
                    out.add(where + ": vertex " + i + " light " + Integer.toHexString(light) + " vs CPU " + Integer.toHexString(cpuLight));
                }
            }
        }
        if (linkIndex != links.size()) {
            out.add(links.size() + " chains posed, " + linkIndex + " drawn by the CPU");
        }
    }

    /** Records the positions, UVs and lights the renderer emits for one chain. */
    private static final class Capture implements VertexConsumer {
        /**
         * Room for 32 vertices; later vertices are counted but not stored, so an overflow still
         * shows as a wrong count.
         */
        final float[][] v = new float[32][5];
        final int[] light = new int[32];
        int count;

        void reset() {
            count = 0;
        }

        private int cur() {
            // Index of the vertex last added, clamped to the array so setters after an overflow
            // overwrite the last slot.
            return Math.min(count - 1, v.length - 1);
        }

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            if (count < v.length) {
                v[count][0] = x;
                v[count][1] = y;
                v[count][2] = z;
            }
            count++;
            return this;
        }

        @Override public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override public VertexConsumer setUv(float u, float vv) {
            if (count > 0) { v[cur()][3] = u; v[cur()][4] = vv; }
            return this;
        }

        @Override public VertexConsumer setUv1(int u, int vv) {
            return this;
        }

        @Override public VertexConsumer setUv2(int u, int vv) {
            // Repacks the light coordinates into one int.
            if (count > 0) { light[cur()] = (u & 0xffff) | ((vv & 0xffff) << 16); }
            return this;
        }

        @Override public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    /**
     * Passed to the render range check in beginFrame.
     */
    private static final int VIEW_DISTANCE = 256;

    private static final class Link {
        /**
         * Offset from the conveyor to the other end, not an absolute position.
         */
        BlockPos target;
        ConnectionStats stats;
        final Matrix4f pose = new Matrix4f();
        /**
         * Set by setUp and cleared on upload, forcing an upload even when all other compared
         * values match.
         */
        boolean poseDirty;
        float length;
        double midX, midY, midZ;
        BlockPos endPos;
        int light2;
        /**
         * Null until the first pose creates it and again after delete.
         */
        @Nullable ChainLinkInstance instance;
        boolean far;

        void delete() {
            if (instance != null) {
                instance.delete();
            }
            instance = null;
        }
    }
}
