package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.mixin.client.BeltBlockEntityFlwAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltHelper;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.kinetics.belt.BeltSlope;
import com.simibubi.create.content.kinetics.belt.BeltVisual;
import com.simibubi.create.content.kinetics.belt.transport.BeltInventory;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.memory.MemoryBlock;
import dev.engine_room.flywheel.lib.model.SimpleQuadMesh;
import dev.engine_room.flywheel.lib.model.SingleMeshModel;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.vertex.FullVertexView;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.slf4j.Logger;

/**
 * Renders the items on a Create {@link BeltBlockEntity}'s belt through Flywheel instancing:
 * one or more transformed instances per carried {@link ItemStack}, plus a shadow quad.
 * Whenever the GPU path cannot be used, the entity's GPU flag is cleared so the CPU
 * rendering takes over.
 */
public class BeltItemVisual extends BeltVisual implements SimpleDynamicVisual {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Vanilla's entity shadow texture. */
    private static final ResourceLocation SHADOW_TEXTURE = ResourceLocation.withDefaultNamespace(
            "textures/misc/shadow.png");
    private static final float SHADOW_RADIUS = 0.2F;
    /** Shadow opacity. */
    private static final float SHADOW_ALPHA = 0.375F;

    /** Squared eye distance within which large stacks show extra copies. */
    private static final double COPIES_DISTANCE_SQ = 16.0 * 16.0;

    private final FlwGpuItemsHolder holder;
    private final FlwGpuFiltersHolder data;
    private final BeltBlockEntityFlwAccessor accessor;
    private final boolean inSubLevel;

    /** Draw groups survive across frames keyed by the stack's identity, so a stable stack
     *  reuses its instances and light. */
    private final Map<TransportedItemStack, Group> groups = new IdentityHashMap<>();
    /** Groups holding instances this frame — animation and parity walk THIS small list
     *  instead of everything this visual has ever shown. */
    private final List<Group> shown = new ArrayList<>();
    /** Frame-local list of the stacks on the belt. Reused — no per-frame allocation. */
    private final List<TransportedItemStack> shownStacks = new ArrayList<>();
    /** Groups whose stack left the belt; reused for new stacks or disposed at the end of sync. */
    private final List<Group> free = new ArrayList<>();

    private final PoseStack ms = new PoseStack();
    /** Reused cursor for segment positions. */
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    private final AtomicBoolean lightDirty = new AtomicBoolean();
    private final AtomicBoolean dirty = new AtomicBoolean();

    private SectionTrackedVisual.SectionCollector sectionCollector;
    /** Last belt length reported to the section tracker (-1 = never). */
    private int reportedLength = -1;
    /** Per-segment packed light, resampled after {@link #updateLight} or a length change. */
    private int[] segmentLight = new int[0];
    private boolean segmentLightValid;

    /** Did the last beginFrame put THIS belt on the GPU path? */
    private boolean onGpu;
    /** Any stack moved (animation) during the last synced pose? */
    private boolean lastAnimated;
    /** Was any presented item upright (billboarded toward the camera) last pose? */
    private boolean lastBillboard;
    /** Did any presented item stack deep enough to spawn extra copies (count >= 4)
     *  last pose? */
    private boolean lastMultiCopy;
    private int seenTick, seenVersion;
    /**
     * NaN never equals anything, so the first comparison always counts as a move.
     */
    private double eyeX = Double.NaN, eyeY, eyeZ;
    private double camX = Double.NaN, camY, camZ;

    public BeltItemVisual(VisualizationContext ctx, BeltBlockEntity blockEntity, float partialTick) {
        super(ctx, blockEntity, partialTick);
        this.holder = (FlwGpuItemsHolder) blockEntity;
        this.data = (FlwGpuFiltersHolder) blockEntity;
        this.accessor = (BeltBlockEntityFlwAccessor) blockEntity;
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    /**
     * Wraps Create's belt visualizer so eligible belts get this visual. Returns false and
     * leaves the registry untouched if the current visualizer is not a
     * {@link SimpleBlockEntityVisualizer}.
     */
    public static boolean register() {
        BlockEntityVisualizer<? super BeltBlockEntity> original =
                VisualizerRegistry.getVisualizer(AllBlockEntityTypes.BELT.get());
        // Only a SimpleBlockEntityVisualizer is wrapped. Any other visualizer is left registered
        // as it is.
        if (!(original instanceof SimpleBlockEntityVisualizer)) {
            LOGGER.warn("[CTC] Belt Flywheel visualizer is {} - GPU belt items disabled",
                    original == null ? "missing" : original.getClass().getName());
            return false;
        }
        VisualizerRegistry.setVisualizer(AllBlockEntityTypes.BELT.get(), new Visualizer(original));
        return true;
    }

    /**
     * A belt qualifies when it carries the mixin interfaces, is not virtual, lives in the
     * client level and is the {@code START} segment.
     */
    static boolean eligible(BlockEntity be) {
        // Non-START parts and belts outside the client level go to the original visualizer.
        if (!(be instanceof BeltBlockEntity b) || !(be instanceof FlwGpuItemsHolder)
                || !(be instanceof FlwGpuFiltersHolder) || !(be instanceof BeltBlockEntityFlwAccessor)
                || b.isVirtual() || be.getLevel() == null
                || be.getLevel() != Minecraft.getInstance().level) {
            return false;
        }
        var st = be.getBlockState();
        return st.hasProperty(BeltBlock.PART) && st.getValue(BeltBlock.PART) == BeltPart.START;
    }

    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        super.setSectionCollector(sectionCollector);
        this.sectionCollector = sectionCollector;
        // Report the sections of the whole belt.
        reportSections(blockEntity.beltLength);
    }

    @Override
    public void update(float pt) {
        super.update(pt);
        dirty.set(true);
    }

    @Override
    public void updateLight(float partialTick) {
        super.updateLight(partialTick);
        lightDirty.set(true);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        super.collectCrumblingInstances(consumer);
        for (Group g : groups.values()) {
            for (TransformedInstance copy : g.copies) consumer.accept(copy);
        }
    }

    @Override
    protected void _delete() {
        super._delete();
        for (Group g : groups.values()) g.dispose();
        groups.clear();
        for (Group g : free) g.dispose();
        free.clear();
        // Clears the GPU flag so the CPU path draws this belt's items again.
        holder.createTickController$setGpuItems(false);
    }

    @Override
    public void beginFrame(DynamicVisual.Context dctx) {
        if (!TickControllerClientConfig.flywheelItems
                || !TickControllerClientConfig.flywheelItemsBelt) {
            fallBack();
            return;
        }
        BeltBlockEntity be = blockEntity;
        // Only a controller with a positive length drives the items.
        int len = be.beltLength;
        // Only a controller with a positive length drives the items; other segments and empty
        // lengths render on the CPU.
        if (!be.isController() || len <= 0) {
            fallBack();
            return;
        }
        // Re-report the sections whenever the belt length changes.
        if (len != reportedLength) reportSections(len);

        Vec3 camera = dctx.camera().getPosition();
        if (!FlwItemVisuals.inRenderRange(level, pos, camera, inSubLevel, 64)) {
            fallBack();
            return;
        }
        // Sub-level belts skip the world-space frustum test.
        if (!inSubLevel && !beltVisible(dctx.frustum(), len)) return;
        if (!FlwCpuSkipHook.BELT.ready(pos, camera, inSubLevel)) {
            fallBack();
            return;
        }

        // The eye position decides how many copies large stacks show.
        var p = Minecraft.getInstance().player;
        Vec3 eye = p != null ? p.getEyePosition(1f) : null;
        int tick = FlwItemVisuals.clientTicks();
        int version = data.createTickController$dataVersion();

        // Re-pose whenever the last pose may be stale: not yet on the GPU, stacks moving, a new
        // client tick, new filter data, or a pending update or light change. Otherwise the cached
        // instances stay as they are unless one of the camera checks below asks for a new pose.
        if (!onGpu || lastAnimated || tick != seenTick || version != seenVersion || dirty.get()
                || lightDirty.get()) {
            // Something changed: re-pose below.
        } else {
            boolean camMoved = camera.x != camX || camera.y != camY || camera.z != camZ;
            boolean eyeMoved = eye != null && (eye.x != eyeX || eye.y != eyeY || eye.z != eyeZ);
            // Upright items face the camera, and stacked copies depend on the eye distance.
            if (!((lastBillboard && (camMoved || inSubLevel))
                    || (lastMultiCopy && eyeMoved && copiesChanged(eye, len)))) {
                return;
            }
        }
        // Cleared before the pose, so an update() that arrives during sync or pose leaves the flag
        // set and forces another pose next frame.
        dirty.set(false);

        boolean animated;
        try {
            if (!sync()) {
                fallBack();
                return;
            }
            // getAndSet runs first, so a pending light change is consumed even when the cache is
            // otherwise valid.
            if (lightDirty.getAndSet(false) || !segmentLightValid || segmentLight.length != len) {
                refreshSegmentLight(len);
            }
            animated = pose(dctx.partialTick(), camera, eye, len);
        } catch (RuntimeException e) {
            // Any failure degrades to CPU rendering instead of crashing the frame.
            fallBack();
            return;
        }

        holder.createTickController$setGpuItems(true);
        onGpu = true;
        lastAnimated = animated;
        seenTick = tick;
        seenVersion = version;
        camX = camera.x; camY = camera.y; camZ = camera.z;
        if (eye != null) { eyeX = eye.x; eyeY = eye.y; eyeZ = eye.z; }
    }

    /** Hand the belt back to the CPU path and drop any held GPU instances. */
    private void fallBack() {
        // Writes the flag only when it is set, so a belt that stays on the CPU path does not
        // rewrite it every frame.
        if (holder.createTickController$gpuItems()) {
            holder.createTickController$setGpuItems(false);
        }
        // Keep the cache entries; only drop the per-visual instances.
        for (Group g : groups.values()) g.deleteInstances();
        onGpu = false;
    }

    /** Report every section along the whole belt to the section tracker. */
    private void reportSections(int length) {
        // Recorded even without a collector. setSectionCollector reports again with the current
        // length once a collector arrives.
        reportedLength = length;
        var collector = sectionCollector;
        if (collector == null) return;
        LongOpenHashSet out = new LongOpenHashSet();
        // Segment 0 is pos itself. The set absorbs the duplicate.
        out.add(SectionPos.asLong(pos));
        Vec3i direction = beltFacing().getNormal();
        int verticality = verticality();
        for (int seg = 0; seg < length; seg++) {
            out.add(SectionPos.asLong(segmentPos(seg, direction, verticality)));
        }
        collector.sections(out);
        // Extent changed: resample the segment light.
        segmentLightValid = false;
    }

    private Direction beltFacing() {
        return blockState.getValue(BeltBlock.HORIZONTAL_FACING);
    }

    // Slope mapping: UPWARD = +1, DOWNWARD = -1, anything else = 0.

    private BeltSlope slope() {
        return blockState.getValue(BeltBlock.SLOPE);
    }

    private int verticality() {
        BeltSlope s = slope();
        return s == BeltSlope.DOWNWARD ? -1 : s == BeltSlope.UPWARD ? 1 : 0;
    }

    /**
     * Returns the shared mutablePos, which the next call overwrites. Callers must use the result
     * before calling again.
     */
    private BlockPos segmentPos(int segment, Vec3i direction, int verticality) {
        return mutablePos.set(pos).move(direction.getX() * segment, verticality * segment,
                direction.getZ() * segment);
    }

    /** Resample the per-segment light cache — on extent changes and light updates
     *  only, never per frame. */
    private void refreshSegmentLight(int length) {
        if (segmentLight.length != length) segmentLight = new int[length];
        Vec3i direction = beltFacing().getNormal();
        int verticality = verticality();
        for (int seg = 0; seg < length; seg++) {
            segmentLight[seg] = FlwSable.packedLight(level, segmentPos(seg, direction, verticality), inSubLevel);
        }
        segmentLightValid = true;
        // Force every group to relight.
        for (Group g : groups.values()) g.segment = Integer.MIN_VALUE;
    }

    private int lightAt(int segment) {
        if (segment >= 0 && segment < segmentLight.length) return segmentLight[segment];
        return FlwSable.packedLight(level, segmentPos(segment, beltFacing().getNormal(), verticality()), inSubLevel);
    }

    /** Frustum test against the box spanning the belt from its start to its last segment. */
    private boolean beltVisible(FrustumIntersection frustum, int length) {
        Vec3i direction = beltFacing().getNormal();
        int endSegment = length - 1;
        int endDx = direction.getX() * endSegment;
        int endDy = verticality() * endSegment;
        int endDz = direction.getZ() * endSegment;

        BlockPos visualPos = getVisualPosition();
        // Box from the start block to the last segment's block. For example, an upward east-facing
        // belt of length 3 spans 3 blocks in both X and Y before padding.
        float minX = visualPos.getX() + Math.min(0, endDx);
        float maxX = visualPos.getX() + Math.max(0, endDx) + 1;
        float minY = visualPos.getY() + Math.min(0, endDy);
        float maxY = visualPos.getY() + Math.max(0, endDy) + 1;
        float minZ = visualPos.getZ() + Math.min(0, endDz);
        float maxZ = visualPos.getZ() + Math.max(0, endDz) + 1;
        // Items ride above the belt, so the top gets a full block of slack.
        return frustum.testAab(minX - 1f / 2, minY - 1f / 2, minZ - 1f / 2,
                maxX + 1f / 2, maxY + 1f, maxZ + 1f / 2);
    }

    /**
     * Match the belt's stacks to draw groups by identity and acquire their models. Every
     * stack is validated before any group is changed, so unsupported stacks fall back to
     * CPU items without side effects.
     */
    private boolean sync() {
        shownStacks.clear();
        BeltInventory inventory = accessor.createTickController$getInventoryField();
        if (inventory != null) {
            // The transported items plus the lazy client item.
            List<TransportedItemStack> transported = inventory.getTransportedItems();
            int s = transported.size();
            for (int i = 0; i < s; i++) shownStacks.add(transported.get(i));
            TransportedItemStack lazy = inventory.getLazyClientItem();
            if (lazy != null) shownStacks.add(lazy);
        }

        for (Group g : groups.values()) g.marked = false;
        // Validation pass: only the scratch marks change here. An empty stack, a null stack or a
        // CPU-only stack returns false before any group is freed or created.
        boolean supported = true;
        for (int i = 0; i < shownStacks.size(); i++) {
            TransportedItemStack ts = shownStacks.get(i);
            if (ts == null || ts.stack == null || ts.stack.isEmpty()) {
                supported = false;
                continue;
            }
            if (CtmHeapItems.cpuOnly(ts.stack)) supported = false;
            Group existing = groups.get(ts);
            if (existing != null) existing.marked = true;
        }
        if (!supported) return false;

        // Unmarked groups belong to stacks that left the belt. They are parked in free so a new
        // stack with the same content can take one over within this sync.
        var it = groups.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            if (!e.getValue().marked) { free.add(e.getValue()); it.remove(); }
        }
        shown.clear();
        for (int i = 0; i < shownStacks.size(); i++) {
            TransportedItemStack ts = shownStacks.get(i);
            Group g = groups.get(ts);
            if (g == null) {
                g = takeFree(ts.stack);
                g.marked = true;
                groups.put(ts, g);
            }
            // Acquire/re-acquire on the first sync and whenever the content changed;
            // unchanged stacks keep both model and instances across frames.
            if (g.entry == null || g.entry.isDead() || !g.entry.matches(ts.stack)) {
                g.deleteInstances();
                ItemMeshCache.release(g.entry);
                g.entry = ItemMeshCache.acquire(ts.stack, ItemDisplayContext.FIXED);
            }
            g.transported = ts;
            shown.add(g);
        }
        // Free groups not reused this sync are disposed here, which releases their cache pins.
        for (Group g : free) g.dispose();
        free.clear();
        for (int i = 0; i < shown.size(); i++) {
            // A missing model degrades this belt to CPU rendering.
            if (shown.get(i).entry.model() == null) return false;
        }
        return true;
    }

    /** A free group whose live entry matches the stack, else a fresh one. */
    private Group takeFree(ItemStack stack) {
        // Scanning from the end keeps ArrayList.remove cheap. A reused group keeps its entry,
        // model, copies and shadow, so it passes the entry check in sync unchanged.
        for (int i = free.size() - 1; i >= 0; i--) {
            Group g = free.get(i);
            if (g.entry != null && !g.entry.isDead() && g.entry.matches(stack)) {
                return free.remove(i);
            }
        }
        return new Group();
    }

    /** Extra copies for stacks of 4 or more: log2(count)/2 while the eye is close enough. */
    private int extraCopies(ItemStack stack, Vec3 eye, double x, double y, double z) {
        if (eye == null || stack.getCount() < 4) return 0;
        double dist = inSubLevel ? FlwSable.distSq(level, eye.x, eye.y, eye.z, x, y, z)
                : eye.distanceToSqr(x, y, z);
        // Copies grow with the floor of log2 of the count. For example, 16 items give 4 / 2 = 2
        // extra copies (3 drawn) and 64 give 3 extra (4 drawn). Beyond 16 blocks only one copy is
        // drawn.
        return dist < COPIES_DISTANCE_SQ ? Mth.log2(stack.getCount()) / 2 : 0;
    }

    /** Recompute each shown group's copy count at its current belt position and compare it
     *  to the live list — catches an eye move that crossed the distance threshold while no
     *  item moved. */
    private boolean copiesChanged(Vec3 eye, int beltLength) {
        // m = 1 reproduces the half-block start offset used in pose. This uses the unlerped
        // beltPosition, which matches the pose only while stacks are still, and that is the only
        // time this check runs.
        float m = 1;
        Vec3i dir = beltFacing().getNormal();
        int verticality = verticality();
        for (int i = 0; i < shown.size(); i++) {
            Group g = shown.get(i);
            TransportedItemStack ts = g.transported;
            if (ts == null || ts.stack.getCount() < 4) continue;
            float position = ts.beltPosition;
            // Height gained on a slope. For example, on an upward belt of length 4, position 2.5
            // rises 2.0 and position 3.8 is capped at 3.5, so it rises 3.0. Below 0.5 it stays
            // flat.
            float vertMovement = position < .5 ? 0 : verticality * (Math.min(position, beltLength - .5f) - .5f);
            double x = pos.getX() + .5 - dir.getX() * m / 2 + dir.getX() * position;
            double y = pos.getY() + 15 / 16f + vertMovement;
            double z = pos.getZ() + .5 - dir.getZ() * m / 2 + dir.getZ() * position;
            if (extraCopies(ts.stack, eye, x, y, z) + 1 != g.copies.size()) return true;
        }
        return false;
    }

    /**
     * Pose every held instance and its shadow along the belt: travel and side offsets,
     * the slope tilt, the camera-facing yaw for upright items and the per-copy stacking.
     *
     * @return whether any stack actually moved (drives the animated re-pose)
     */
    private boolean pose(float partialTicks, Vec3 camera, Vec3 eye, int beltLength) {
        BeltBlockEntity be = blockEntity;
        final Direction beltFacing = beltFacing();
        final Vec3i directionVec = beltFacing.getNormal();
        final BeltSlope slope = slope();
        final int verticality = verticality();
        final boolean slopeAlongX = beltFacing.getAxis() == Direction.Axis.X;
        final boolean stopped = be.getSpeed() == 0;
        // the item point starts half a block back along the belt
        final Vec3 beltStartOffset = Vec3.atLowerCornerOf(directionVec).scale(-.5)
                .add(.5, 15 / 16d, .5);
        final boolean alignToX = beltFacing.getClockWise().getAxis() == Direction.Axis.X;

        // == binds tighter than ^, so this is (slope is DOWNWARD) xor (facing points along a
        // positive axis).
        final boolean flipAngle = slope == BeltSlope.DOWNWARD ^ beltFacing.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        final boolean tiltForward = flipAngle == (beltFacing.getAxis() == Direction.Axis.Z);

        Model shadowModel = ShadowModel.get();
        boolean anyMoved = false, anyBillboard = false, anyMultiCopy = false;
        float slopeOffset = 1 / 8f;
        Vec3 cameraFlat = null; // camera in the pose's frame; board-local for sub-levels

        ms.setIdentity();
        BlockPos visualPos = getVisualPosition();
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
        ms.translate(beltStartOffset.x, beltStartOffset.y, beltStartOffset.z);

        for (int g = 0; g < shown.size(); g++) {
            Group group = shown.get(g);
            TransportedItemStack transported = group.transported;
            ItemMeshCache.Entry entry = group.entry;
            Model model = entry.model();
            if (model == null) throw new IllegalStateException("model cleared");
            // The entry's model changed: rebuild the instances.
            if (group.model != model) {
                group.deleteInstances();
                group.model = model;
            }

            float position = Mth.lerp(partialTicks, transported.prevBeltPosition, transported.beltPosition);
            float sideOffset = Mth.lerp(partialTicks, transported.prevSideOffset, transported.sideOffset);
            // A stopped belt poses at the current positions without interpolation and never
            // reports movement, so the cached pose is reused.
            if (stopped) {
                position = transported.beltPosition;
                sideOffset = transported.sideOffset;
            } else if (transported.prevBeltPosition != transported.beltPosition
                    || transported.prevSideOffset != transported.sideOffset) {
                anyMoved = true;
            }

            float vertMovement = position < .5 ? 0 : verticality * (Math.min(position, beltLength - .5f) - .5f);
            Vec3 itemPosition = Vec3.atLowerCornerOf(directionVec).scale(position);
            if (vertMovement != 0) itemPosition = itemPosition.add(0, vertMovement, 0);

            // On a slope only between the centre of the first segment and the centre of the last.
            // Outside [0.5, length - 0.5] the item is drawn level.
            boolean onSlope = slope != BeltSlope.HORIZONTAL && Mth.clamp(position, .5f, beltLength - .5f) == position;
            float yRot = onSlope ? (tiltForward ? -45 : 45) : 0;

            // Absolute frame position for the copy-count distance below.
            double aX = beltStartOffset.x + pos.getX() + itemPosition.x;
            double aY = beltStartOffset.y + pos.getY() + itemPosition.y;
            double aZ = beltStartOffset.z + pos.getZ() + itemPosition.z;
            // For example, position 2.7 lights from segment 2. Positions below 0 or at length or
            // beyond fall outside the cache, and lightAt samples them live.
            int segment = (int) Math.floor(position);

            int extra = extraCopies(transported.stack, eye, aX, aY, aZ);
            int count = extra + 1;

            // Set for every stack of 4 or more, even beyond copy range, so eye moves keep being
            // checked in case the eye comes back within range.
            anyMultiCopy |= transported.stack.getCount() >= 4;

            while (group.copies.size() > count) group.copies.remove(group.copies.size() - 1).delete();
            while (group.copies.size() < count) {
                group.copies.add(instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance());
                // New instances need their light set.
                group.segment = Integer.MIN_VALUE;
            }
            if (group.shadow == null)
                group.shadow = instancerProvider().instancer(InstanceTypes.TRANSFORMED, shadowModel).createInstance();
            if (segment != group.segment) {
                int packedLight = lightAt(segment);
                for (TransformedInstance c : group.copies) {
                    c.light(packedLight);
                }
                group.segment = segment;
            }

            ms.pushPose();
            TransformStack.of(ms).nudge(transported.angle);

            ms.translate(itemPosition.x, itemPosition.y, itemPosition.z);

            // apply side-offset
            if (!alignToX)
                sideOffset *= -1;
            ms.translate(alignToX ? sideOffset : 0, 0, alignToX ? 0 : sideOffset);

            boolean renderUpright = entry.upright();
            boolean isBlockItem = entry.gui3d();
            // Seeded with the stack's angle, so the block-item jitter is the same every frame and
            // does not flicker.
            Random r = new Random(transported.angle);

            // Upright items on a slope tilt only their shadow.
            boolean hasShadow = renderUpright && onSlope;
            // The extra push lets the shadow take the slope tilt while the upright item itself
            // stays vertical. It is popped again after the shadow is placed.
            if (hasShadow) {
                ms.pushPose();
            }

            // Tilt flat items with the slope; upright ones only for the shadow.
            if (!renderUpright || hasShadow) {
                ms.mulPose((slopeAlongX ? Axis.ZP : Axis.XP).rotationDegrees(yRot));
            }
            if (onSlope) ms.translate(0, slopeOffset, 0);
            ms.pushPose();
            // The shadow sits 0.12 below the item point.
            ms.translate(0, -0.12f, 0);
            group.shadow.setTransform(ms.last()).setChanged();
            ms.popPose();
            if (hasShadow) {
                ms.popPose(); // drop the shadow-only tilt
                ms.translate(0, slopeOffset, 0);
            }

            if (renderUpright) {
                // Upright items turn to face the camera.
                anyBillboard = true;
                if (cameraFlat == null)
                    cameraFlat = inSubLevel ? FlwSable.shipLocalCamera(level, pos, camera) : camera;

                Vec3 targetLocation = BeltHelper.getVectorForOffset(be, position);
                Vec3 diff = targetLocation.subtract(cameraFlat);
                // atan2 of the camera-to-item vector, plus PI, turns the item's front toward the
                // camera.
                yRot = (float) (Mth.atan2(diff.x, diff.z) + Math.PI);
                ms.mulPose(Axis.YP.rotation(yRot));
                ms.translate(0, 3f / 32f, 1f / 16);
            }

            boolean isPackage = entry.isPackage();
            for (int i = 0; i < count; i++) {
                ms.pushPose();
                ms.mulPose(Axis.YP.rotationDegrees(transported.angle));

                if (!isBlockItem && !renderUpright) {
                    ms.translate(0, -3 / 32f, 0);
                    ms.mulPose(Axis.XP.rotationDegrees(90));
                }

                if (isBlockItem && !isPackage) {
                    // The offset scales with i, so copy 0 stays centred, but it still draws two
                    // random values.
                    ms.translate(r.nextFloat() * .0625f * i, 0, r.nextFloat() * .0625f * i);
                }

                if (isPackage) {
                    ms.translate(0, 1 / 4f, 0);
                    ms.scale(3 / 2f, 3 / 2f, 3 / 2f);
                } else {
                    ms.scale(.5f, .5f, .5f);
                }

                group.copies.get(i).setTransform(ms.last()).setChanged();
                ms.popPose();

                // Each later copy is stacked on the previous one. Flat items are lifted 1/16 and
                // turned 10 degrees, block items are lifted 1/64, and upright items step back
                // 1/16.
                if (!renderUpright) {
                    if (!isBlockItem) ms.mulPose(Axis.YP.rotationDegrees(10));
                    ms.translate(0, isBlockItem ? 1 / 64f : 1 / 16f, 0);
                } else ms.translate(0, 0, -1f / 16f);
            }

            // Balances the pushPose at the start of this group, so every group starts from the
            // belt-start frame.
            ms.popPose();
        }
        lastBillboard = anyBillboard;
        lastMultiCopy = anyMultiCopy;
        return anyMoved;
    }

    /**
     * One stack's held instances (1..N for large stacks) and its shadow. Instances outlive
     * frames and are deleted whenever the stack's content or model changes.
     */
    private static final class Group {
        TransportedItemStack transported;
        ItemMeshCache.Entry entry;
        /** The model the copies instance. */
        Model model;
        final List<TransformedInstance> copies = new ArrayList<>(1);
        TransformedInstance shadow;
        int segment = Integer.MIN_VALUE; // relight skip key
        boolean marked; // identity-match scratch flag

        void deleteInstances() {
            for (TransformedInstance copy : copies) copy.delete();
            copies.clear();
            if (shadow != null) {
                shadow.delete();
                shadow = null;
            }
            model = null;
            segment = Integer.MIN_VALUE;
        }

        /** End of life: release the cache pin and drop the stack content. */
        void dispose() {
            deleteInstances();
            ItemMeshCache.release(entry);
            entry = null;
            transported = null;
        }
    }

    /**
     * The shared shadow quad: a flat, upward-facing translucent square textured with the
     * vanilla shadow texture, fully lit and without overlay.
     */
    static final class ShadowModel {
        private static volatile Model model;

        static Model get() {
            // Double-checked lazy build. The field is volatile so other threads see a fully built
            // model.
            Model mdl = model;
            if (mdl == null) {
                synchronized (ShadowModel.class) {
                    mdl = model;
                    if (mdl == null) model = mdl = build();
                }
            }
            // Retained on every call, not only when built.
            return FlwMeshKeepAlive.retain(mdl);
        }

        private static Model build() {
            Material material = SimpleMaterial.builderOf(Materials.TRANSLUCENT_ENTITY)
                    .texture(SHADOW_TEXTURE)
                    .mipmap(false)
                    .blur(false)
                    .backfaceCulling(false)
                    .writeMask(WriteMask.COLOR)
                    .useOverlay(false)
                    .useLight(false)
                    .cardinalLightingMode(CardinalLightingMode.OFF)
                    .ambientOcclusion(false)
                    .build();
            // Memory for the four quad vertices.
            FullVertexView vertices = new FullVertexView();
            // Four vertices at 36 bytes each, 144 bytes in total. The view is made owner of the
            // block.
            var block = MemoryBlock.mallocTracked(4 * 36L);
            vertices.ptr(block.ptr());
            vertices.vertexCount(4);
            vertices.nativeMemoryOwner(block);
            float r = SHADOW_RADIUS;
            // Corners in the XZ plane, UVs covering the whole texture.
            vertex(vertices, 0, -r, -r, 0, 0);
            vertex(vertices, 1, -r, r, 0, 1);
            vertex(vertices, 2, r, r, 1, 1);
            vertex(vertices, 3, r, -r, 1, 0);
            return new SingleMeshModel(new SimpleQuadMesh(vertices, "ctc_belt_item_shadow"), material);
        }

        private static void vertex(FullVertexView v, int i, float x, float z, float u, float t) {
            v.x(i, x);
            v.y(i, 0);
            v.z(i, z);
            v.r(i, 1f);
            v.g(i, 1f);
            v.b(i, 1f);
            v.a(i, SHADOW_ALPHA);
            v.u(i, u);
            v.v(i, t);
            v.overlay(i, OverlayTexture.NO_OVERLAY);
            // Full block and sky light.
            v.light(i, 0xF000F0);
            v.normalX(i, 0);
            v.normalY(i, 1);
            v.normalZ(i, 0);
        }
    }

    /** Wraps Create's original visualizer: eligible belts get this visual, everything else
     *  is forwarded. */
    static final class Visualizer implements BlockEntityVisualizer<BeltBlockEntity> {
        private final BlockEntityVisualizer<? super BeltBlockEntity> original;

        Visualizer(BlockEntityVisualizer<? super BeltBlockEntity> original) {
            this.original = original;
        }

        @Override
        public BlockEntityVisual<? super BeltBlockEntity> createVisual(VisualizationContext ctx,
                                                                       BeltBlockEntity blockEntity, float partialTick) {
            // Each eligible START segment gets this visual. Every other belt gets Create's own.
            if (eligible(blockEntity)) return new BeltItemVisual(ctx, blockEntity, partialTick);
            return original.createVisual(ctx, blockEntity, partialTick);
        }

        @Override
        public boolean skipVanillaRender(BeltBlockEntity blockEntity) {
            // Vanilla-render skipping stays with Create's visualizer for every belt, eligible or
            // not.
            return original.skipVanillaRender(blockEntity);
        }
    }
}
