package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.mixin.client.DepotBehaviourFlwAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.belt.transport.TransportedItemStack;
import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.Logger;

/**
 * Flywheel visual for the depot's item stacks.
 *
 * <p>The GPU owns depot items inside its range band. {@code beginFrame} gathers the
 * depot's current items, pushes them onto the mesh cache + instances, and only then
 * sets {@code gpuItems}, so the CPU renderer is not told to skip before the instances
 * exist. The static case poses ONLY when the input changes; an animated item is
 * re-posed every frame. Items outside the range band fall back to the CPU renderer.
 *
 * <p>Per slot: incoming belt items are placed with the {@code prevBeltPosition} lerp;
 * the process output buffer lays out around the depot rim. Upright items turn toward
 * the camera; blocks render 3D; flat items lie flat; the copy count grows with the
 * stack size.
 */
public class DepotItemVisual extends AbstractBlockEntityVisual<DepotBlockEntity> implements SimpleDynamicVisual {
    /**
     * Logs only the duplicate-visualizer case in register().
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Null when the depot block entity lacks the mixin interface; eligible is then false, so
     * beginFrame never dereferences it.
     */
    private final FlwGpuItemsHolder holder;
    private final FlwGpuFiltersHolder data;
    private final boolean eligible;
    private final boolean inSubLevel;

    /**
     * Parallel by index to shownStacks; the first incomingCount slots are incoming or held items,
     * the rest are process outputs.
     */
    private final List<Slot> slots = new ArrayList<>();

    // Gather scratch: the full visible stack list this frame (incoming…, held, outputs…).
    private final List<ItemStack> shownStacks = new ArrayList<>();
    /**
     * Null for process outputs, so only indices below incomingCount may be read as belt items.
     */
    private final List<TransportedItemStack> shownTransported = new ArrayList<>();
    private final List<Integer> shownOutputSlot = new ArrayList<>(); // -1 = incoming/held
    private int incomingCount;

    /**
     * Reused for every pose; pose() resets it to identity first.
     */
    private final PoseStack ms = new PoseStack();
    /**
     * Reseeded before each item so block-item jitter and output angles come out the same on every
     * re-pose.
     */
    private final Random random = new Random();

    /**
     * Set by updateLight or update, and consumed in beginFrame.
     */
    private final AtomicBoolean lightDirty = new AtomicBoolean();
    private final AtomicBoolean dirty = new AtomicBoolean();

    private boolean posedStatic;
    /**
     * NaN never equals a camera coordinate, so a billboard counts as moved until the first pose
     * records the camera.
     */
    private double posedCamX = Double.NaN;
    private double posedCamY;
    private double posedCamZ;
    private boolean onGpu;
    private boolean lastAnimated;
    private boolean lastBillboard;
    private int seenTick;
    private int seenVersion;

    /** Registers the visualizer; returns false when the Depot already has a visualizer. */
    public static boolean register() {
        BlockEntityType<DepotBlockEntity> type = AllBlockEntityTypes.DEPOT.get();
        if (VisualizerRegistry.getVisualizer(type) != null) {
            LOGGER.warn("[CTC] Depot already has a Flywheel visualizer - GPU depot items disabled");
            return false;
        }
        // The vanilla renderer keeps running so it can draw whatever the GPU does not claim.
        SimpleBlockEntityVisualizer.builder(type)
                .factory(DepotItemVisual::new)
                .neverSkipVanillaRender()
                .apply();
        return true;
    }

    /**
     * Eligibility is fixed at construction; an ineligible visual never claims the items and leaves
     * them to the CPU renderer.
     */
    public DepotItemVisual(VisualizationContext context, DepotBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
        this.holder = blockEntity instanceof FlwGpuItemsHolder h ? h : null;
        this.data = blockEntity instanceof FlwGpuFiltersHolder d ? d : null;
        // Requires both mixin interfaces, the client's current level, and a DepotBehaviour
        // carrying the accessor, which gather() casts to.
        this.eligible = this.holder != null && this.data != null
                && this.level == Minecraft.getInstance().level
                && blockEntity.getBehaviour(DepotBehaviour.TYPE) instanceof DepotBehaviourFlwAccessor;
        this.inSubLevel = this.eligible && FlwSable.isInSubLevel(this.level, this.pos);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        if (!this.eligible) {
            return;
        }
        if (!TickControllerClientConfig.flywheelItems || !TickControllerClientConfig.flywheelItemsDepot) {
            fallBack();
            return;
        }
        Vec3 camera = ctx.camera().getPosition();
        if (!FlwItemVisuals.inRenderRange(this.level, this.pos, camera, this.inSubLevel, 64)) {
            // Out of the band: the CPU renderer draws the items.
            fallBack();
            return;
        }
        // Sub-level depots skip the frustum test and are always processed.
        if (!this.inSubLevel && !this.isVisible(ctx.frustum())) {
            return; // off-screen: keep the current state, no fallback
        }
        // Until the CPU skip hook is ready for this depot, the CPU path stays in charge.
        if (!FlwCpuSkipHook.DEPOT.ready(this.pos, camera, this.inSubLevel)) {
            fallBack();
            return;
        }

        int tick = FlwItemVisuals.clientTicks();
        int version = this.data.createTickController$dataVersion();
        // In a sub-level a billboard is treated as moved every frame.
        boolean cameraMoved = this.lastBillboard
                && (this.inSubLevel || camera.x != this.posedCamX || camera.y != this.posedCamY || camera.z != this.posedCamZ);

        // Fast path: already on the GPU, static, same tick, same data version, and no pending
        // update or light change, so the instances are left as they are.
        if (this.onGpu && !this.lastAnimated && !cameraMoved && tick == this.seenTick && version == this.seenVersion
                && !this.dirty.get() && !this.lightDirty.get()) {
            return;
        }
        // Cleared before gathering, so an update that arrives during this frame marks the next
        // frame dirty again.
        this.dirty.set(false);

        boolean animated;
        boolean changed;
        boolean billboard;
        try {
            animated = gather();
            // Stacks that must stay on the CPU path force a fallback.
            for (int i = 0; i < this.shownStacks.size(); i++) {
                if (CtmHeapItems.cpuOnly(this.shownStacks.get(i))) {
                    fallBack();
                    return;
                }
            }
            changed = syncSlots();
            billboard = false;
        } catch (RuntimeException e) {
            // Any failure while gathering leaves the items to the CPU renderer.
            fallBack();
            return;
        }
        // A slot whose mesh has no model yet cannot be drawn, so the whole depot stays on the CPU
        // this frame.
        for (int i = 0; i < this.slots.size(); i++) {
            ItemMeshCache.Entry entry = this.slots.get(i).entry;
            if (entry.model() == null) {
                fallBack();
                return;
            }
            billboard |= entry.upright();
        }

        // Consumes the light flag; copies created below are lit when created.
        boolean relight = this.lightDirty.getAndSet(false);
        for (int i = 0; i < this.slots.size(); i++) {
            Slot slot = this.slots.get(i);
            Model model = slot.entry.model();
            if (model == null) {
                fallBack();
                return;
            }
            // Instances belong to one model, so a new mesh means recreating every copy.
            if (slot.model != model) {
                slot.deleteInstances();
                slot.model = model;
            }
            int copies = copiesFor(slot.stack.getCount());
            // A copy-count change forces a re-pose even when the stack itself is unchanged.
            if (slot.copies.size() != copies) {
                changed = true;
                while (slot.copies.size() > copies) {
                    slot.copies.remove(slot.copies.size() - 1).delete();
                }
                while (slot.copies.size() < copies) {
                    TransformedInstance t = instancerProvider()
                            .instancer(InstanceTypes.TRANSFORMED, model).createInstance();
                    relight(t);
                    slot.copies.add(t);
                }
            }
            if (relight) {
                for (TransformedInstance t : slot.copies) {
                    relight(t);
                }
            }
        }

        // Uses this frame's billboard state, whereas the early-out test above used the previous
        // frame's.
        boolean billboardMoved = billboard
                && (this.inSubLevel || camera.x != this.posedCamX || camera.y != this.posedCamY || camera.z != this.posedCamZ);
        if (changed || animated || !this.posedStatic || billboardMoved) {
            // Upright items in a sub-level face the camera in the ship-local frame (see FlwSable).
            Vec3 facing = billboard && this.inSubLevel
                    ? FlwSable.shipLocalCamera(this.level, this.pos, camera) : camera;
            pose(ctx.partialTick(), facing);
            // Animated items leave posedStatic false, so they are re-posed every frame.
            this.posedStatic = !animated;
            this.posedCamX = camera.x;
            this.posedCamY = camera.y;
            this.posedCamZ = camera.z;
        }
        // Claim the items only after this frame's instances are in place.
        this.holder.createTickController$setGpuItems(true);
        this.onGpu = true;
        this.lastAnimated = animated;
        this.lastBillboard = billboard;
        this.seenTick = tick;
        this.seenVersion = version;
    }

    @Override
    public void update(float partialTick) {
        // Only flags the change; the work happens in the next beginFrame.
        this.dirty.set(true);
    }

    public void updateLight(float partialTick) {
        this.lightDirty.set(true);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (Slot slot : this.slots) {
            for (TransformedInstance copy : slot.copies) {
                consumer.accept(copy);
            }
        }
    }

    @Override
    protected void _delete() {
        for (Slot slot : this.slots) {
            slot.deleteInstances();
            ItemMeshCache.release(slot.entry);
        }
        this.slots.clear();
        if (this.holder != null) {
            this.holder.createTickController$setGpuItems(false);
        }
    }

    /**
     * Keeps the slots and their mesh entries, so a later GPU frame only recreates instances.
     * Clearing posedStatic and onGpu forces a full re-pose then.
     */
    private void fallBack() {
        // Hand the items back to the CPU renderer and drop the instances.
        if (this.holder != null && this.holder.createTickController$gpuItems()) {
            this.holder.createTickController$setGpuItems(false);
        }
        for (Slot slot : this.slots) {
            slot.deleteInstances();
        }
        this.posedStatic = false;
        this.onGpu = false;
    }

    // ── gather ──────────────────────────────────────────────────────────────────

    /**
     * Builds the visible stack list: incoming items, then the held item, then the
     * process outputs, each output carrying its output-slot index for placement.
     * Returns whether any incoming or held item moved since the last tick.
     */
    private boolean gather() {
        this.shownStacks.clear();
        this.shownTransported.clear();
        this.shownOutputSlot.clear();
        boolean animated = false;

        // The cast holds because eligible required this accessor and beginFrame returns early
        // otherwise.
        DepotBehaviourFlwAccessor b = (DepotBehaviourFlwAccessor) this.blockEntity.getBehaviour(DepotBehaviour.TYPE);
        List<TransportedItemStack> incoming = b.createTickController$getIncoming();
        int n = incoming.size();
        for (int i = 0; i < n; i++) {
            animated |= addTransported(incoming.get(i));
        }
        TransportedItemStack held = b.createTickController$getHeldItem();
        if (held != null) {
            animated |= addTransported(held);
        }
        // Counts the held item with the incoming ones, so it is placed by the belt lerp.
        this.incomingCount = this.shownStacks.size();

        ItemStackHandler process = b.createTickController$getProcessingOutputBuffer();
        int processSlots = process.getSlots();
        for (int i = 0; i < processSlots; i++) {
            ItemStack stack = process.getStackInSlot(i);
            // Empty output slots are skipped, so every shown stack has a count of at least 1.
            if (!stack.isEmpty()) {
                this.shownStacks.add(stack);
                this.shownTransported.add(null);
                this.shownOutputSlot.add(i);
            }
        }
        return animated;
    }

    private boolean addTransported(TransportedItemStack tis) {
        if (tis == null || tis.stack == null || tis.stack.isEmpty()) {
            return false;
        }
        this.shownStacks.add(tis.stack);
        this.shownTransported.add(tis);
        this.shownOutputSlot.add(-1);
        // Animated when the item moved since the previous tick.
        return tis.prevBeltPosition != tis.beltPosition || tis.prevSideOffset != tis.sideOffset;
    }

    // ── sync ────────────────────────────────────────────────────────────────────

    private boolean syncSlots() {
        boolean changed = false;
        int n = this.shownStacks.size();
        // Drops surplus slots from the end and releases their meshes.
        while (this.slots.size() > n) {
            Slot slot = this.slots.remove(this.slots.size() - 1);
            slot.deleteInstances();
            ItemMeshCache.release(slot.entry);
            changed = true;
        }
        for (int i = 0; i < n; i++) {
            ItemStack stack = this.shownStacks.get(i);
            Slot slot;
            if (i < this.slots.size()) {
                slot = this.slots.get(i);
            } else {
                slot = new Slot();
                this.slots.add(slot);
            }
            // The mesh is reacquired when missing, dead or no longer matching the stack; clearing
            // model forces new instances.
            if (slot.entry == null || slot.entry.isDead() || !slot.entry.matches(stack)) {
                slot.deleteInstances();
                ItemMeshCache.release(slot.entry);
                slot.entry = ItemMeshCache.acquire(stack, ItemDisplayContext.FIXED);
                slot.model = null;
                changed = true;
            }
            // Compares by reference, so a new but equal stack object still counts as a change.
            if (slot.stack != stack) {
                slot.stack = stack;
                changed = true;
            }
        }
        return changed;
    }

    /** One more copy per factor of four in the count, capped at itemStackCopies when set. */
    private static int copiesFor(int count) {
        // Example without a cap: count 1 gives log2 0 and 1 copy, 4 gives 2 copies, 16 gives 3,
        // and 64 gives 4. With a cap of 2, log2 is held at 3, so at most 2 copies.
        int log2 = Mth.log2(count);
        int cap = TickControllerClientConfig.itemStackCopies;
        if (cap > 0) {
            log2 = Math.min(log2, 2 * cap - 1);
        }
        return log2 / 2 + 1;
    }

    // ── pose ────────────────────────────────────────────────────────────────────

    private void pose(float partialTicks, Vec3 cameraPosition) {
        // Instance transforms are relative to the visual position, while itemPosition stays in
        // level coordinates for the camera direction.
        this.ms.setIdentity();
        PoseTransformStack msr = TransformStack.of(this.ms);
        BlockPos visualPos = getVisualPosition();
        this.ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
        Vec3 itemPosition = Vec3.atCenterOf(this.pos);

        this.ms.pushPose();
        // Items sit at the block centre, 15/16 of a block up.
        this.ms.translate(.5f, 15 / 16f, .5f);

        // Incoming: the belt lerp along both axes.
        for (int k = 0; k < this.incomingCount; k++) {
            TransportedItemStack tis = this.shownTransported.get(k);
            this.ms.pushPose();
            msr.nudge(0);
            float offset = Mth.lerp(partialTicks, tis.prevBeltPosition, tis.beltPosition);
            float sideOffset = Mth.lerp(partialTicks, tis.prevSideOffset, tis.sideOffset);
            // Items inserted from above or below stay centred; only horizontal insertion is
            // offset.
            if (tis.insertedFrom.getAxis().isHorizontal()) {
                // At beltPosition 0.5 the offset is zero; at 0 it is half a block along
                // insertedFrom.getOpposite().
                Vec3 offsetVec = Vec3.atLowerCornerOf(tis.insertedFrom.getOpposite().getNormal())
                        .scale(.5f - offset);
                this.ms.translate(offsetVec.x, offsetVec.y, offsetVec.z);
                boolean alongX = tis.insertedFrom.getClockWise().getAxis() == Direction.Axis.X;
                if (!alongX) {
                    // The side offset is flipped for Z-axis travel so both axes move the same way
                    // relative to the insertion direction.
                    sideOffset *= -1;
                }
                this.ms.translate(alongX ? sideOffset : 0, 0, alongX ? 0 : sideOffset);
            }
            this.random.setSeed(0);
            poseItem(msr, this.slots.get(k), tis.angle, itemPosition, cameraPosition);
            this.ms.popPose();
        }

        // Process outputs: spread around the rim by output slot.
        for (int k = this.incomingCount; k < this.slots.size(); k++) {
            Slot slot = this.slots.get(k);
            int i = this.shownOutputSlot.get(k);
            this.ms.pushPose();
            msr.nudge(i);
            boolean renderUpright = slot.entry.upright();
            // Output slot i sits at 45 * i degrees, 0.35 from the centre.
            msr.rotateYDegrees(45 * i);
            this.ms.translate(.35f, 0, 0);
            // For upright items the rotation is undone, so only the position is spread and the
            // item still turns to the camera.
            if (renderUpright) {
                msr.rotateYDegrees(-45 * i);
            }
            // Seeded by output slot, so each output keeps the same random angle across poses.
            this.random.setSeed(i + 1);
            int angle = (int) (360 * this.random.nextFloat());
            poseItem(msr, slot, renderUpright ? angle + 90 : angle, itemPosition, cameraPosition);
            this.ms.popPose();
        }

        this.ms.popPose();
    }

    /**
     * Poses every copy of one slot. Upright items turn to face the camera; each further
     * copy turns flat items by 10 degrees and stacks slightly higher, while upright
     * copies step back by 1/16.
     */
    private void poseItem(PoseTransformStack msr, Slot slot, int angle, Vec3 itemPosition, Vec3 cameraPosition) {
        ItemMeshCache.Entry entry = slot.entry;
        boolean blockItem = entry.gui3d();
        boolean renderUpright = entry.upright();
        boolean isPackage = entry.isPackage();

        this.ms.pushPose();
        msr.rotateYDegrees(angle);
        if (renderUpright) {
            Vec3 diff = itemPosition.subtract(cameraPosition);
            // Adding π turns the item from facing away to facing the camera; in a sub-level
            // cameraPosition is already ship-local.
            float yRot = (float) (Mth.atan2(diff.x, diff.z) + Math.PI);
            this.ms.mulPose(Axis.YP.rotation(yRot));
            this.ms.translate(0, 3 / 32f, -2 / 32f);
        }

        List<TransformedInstance> copies = slot.copies;
        for (int i = 0; i < copies.size(); i++) {
            this.ms.pushPose();
            if (blockItem) {
                // Copy 0 gets no jitter; copy i drifts up to i/16 of a block on X and Z.
                this.ms.translate(this.random.nextFloat() * 0.0625f * i, 0, this.random.nextFloat() * 0.0625f * i);
            }
            if (isPackage) {
                this.ms.translate(0, 1 / 4f, 0);
                this.ms.scale(1.5f, 1.5f, 1.5f);
            } else {
                this.ms.scale(.5f, .5f, .5f);
            }
            if (!blockItem && !renderUpright) {
                this.ms.translate(0, -3 / 16f, 0);
                msr.rotateXDegrees(90);
            }
            // setChanged marks the new transform for upload.
            copies.get(i).setTransform(this.ms.last()).setChanged();
            this.ms.popPose();

            // Applied after popPose, so the step accumulates for each following copy.
            if (!renderUpright) {
                if (!blockItem) {
                    msr.rotateYDegrees(10);
                }
                this.ms.translate(0, blockItem ? 1 / 64f : 1 / 16f, 0);
            } else {
                this.ms.translate(0, 0, -1 / 16f);
            }
        }
        this.ms.popPose();
    }

    /**
     * One slot per shown stack, owning that stack's mesh entry and its instance copies.
     */
    private static final class Slot {
        ItemStack stack;
        ItemMeshCache.Entry entry;
        Model model; // the mesh the copies were created from; mismatch = rebuild instances
        final List<TransformedInstance> copies = new ArrayList<>(4);

        void deleteInstances() {
            for (TransformedInstance copy : this.copies) {
                copy.delete();
            }
            this.copies.clear();
            this.model = null;
        }
    }
}
