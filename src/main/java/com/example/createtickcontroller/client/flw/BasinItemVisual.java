package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.example.createtickcontroller.mixin.client.BasinBlockEntityFlwAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.processing.basin.BasinBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.transform.PoseTransformStack;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.catnip.math.VecHelper;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.slf4j.Logger;

/**
 * Basin contents on the GPU: each non-empty stack of the item capability is
 * drawn as one or more TRANSFORMED copies of a shared item model. The count ->
 * copies rule ({@code copiesFor}) and the fluid/spin math ({@code fluidLevel},
 * {@code pose}) follow the basin's own item rendering. The CPU path is gated
 * through {@link FlwCpuSkipHook#BASIN} and the holder's GPU-items flag.
 *
 * <p>Registration: the visualizer is installed through
 * {@link FilterAttachingVisualizer#installWith}, unless the basin type already
 * has a Flywheel visualizer.</p>
 *
 * <p>A frame is skipped when the previous pass was still, the client tick and
 * the data version are unchanged, and no update or light update arrived.</p>
 */
public class BasinItemVisual extends AbstractBlockEntityVisual<BasinBlockEntity> implements SimpleDynamicVisual {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Range passed to the render-range check. */
    private static final int VIEW_DISTANCE = 16;

    private final FlwGpuItemsHolder holder;
    private final FlwGpuFiltersHolder data;
    private final BasinBlockEntityFlwAccessor accessor;
    /**
     * Fixed at construction. When true, the frustum test in beginFrame is skipped.
     */
    private final boolean inSubLevel;

    private final List<Slot> slots = new ArrayList<>(4);
    // gather scratch: the non-empty stacks of this frame.
    private final List<ItemStack> shownStacks = new ArrayList<>(4);
    // pose scratch: one push/pop per item and per copy.
    private final PoseStack ms = new PoseStack();

    /** Set by update / updateLight, consumed at the next run. */
    private final AtomicBoolean lightDirty = new AtomicBoolean();
    /**
     * Cleared at the start of a rebuild, so an update that arrives during it still forces the next
     * pass.
     */
    private final AtomicBoolean dirty = new AtomicBoolean();

    /** State of the last GPU pass. */
    private boolean onGpu;
    /**
     * While true, every frame rebuilds, because the previous pose was still moving.
     */
    private boolean lastAnimated;
    private int seenTick;
    private int seenVersion;

    public BasinItemVisual(VisualizationContext ctx, BasinBlockEntity be, float pt) {
        super(ctx, be, pt);
        this.holder = (FlwGpuItemsHolder) be;
        this.data = (FlwGpuFiltersHolder) be;
        this.accessor = (BasinBlockEntityFlwAccessor) be;
        this.inSubLevel = FlwSable.isInSubLevel(level, pos);
    }

    /**
     * Installs the items visualizer unless the basin type already has a Flywheel
     * visualizer.
     *
     * @return whether the visualizer was installed
     */
    public static boolean register() {
        BlockEntityType<BasinBlockEntity> type = AllBlockEntityTypes.BASIN.get();
        if (VisualizerRegistry.getVisualizer(type) != null) {
            // Some other visualizer owns basin rendering; back off.
            LOGGER.warn("[CTC] Basin already has a Flywheel visualizer - GPU basin items disabled");
            return false;
        }
        FilterAttachingVisualizer.installWith(type, new ItemsVisualizer());
        return true;
    }

    /**
     * True for a non-virtual basin carrying the holder mixins whose level is the
     * client's current level.
     */
    static boolean eligible(BlockEntity be) {
        // The constructor casts to all three holder interfaces, so every one of these checks is
        // needed before construction.
        return be instanceof BasinBlockEntity basin
                && be instanceof FlwGpuItemsHolder
                && be instanceof FlwGpuFiltersHolder
                && be instanceof BasinBlockEntityFlwAccessor
                && !basin.isVirtual()
                && be.getLevel() != null
                && be.getLevel() == Minecraft.getInstance().level;
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // Turning off either config flag hands the items back to the CPU renderer on every frame.
        if (!TickControllerClientConfig.flywheelItems
                || !TickControllerClientConfig.flywheelItemsBasin) {
            fallBack();
            return;
        }

        Vec3 camera = ctx.camera().getPosition();
        if (!FlwItemVisuals.inRenderRange(level, pos, camera, inSubLevel, VIEW_DISTANCE)) {
            fallBack();
            return;
        }

        // Outside the frustum the state is kept untouched until the basin is
        // visible again; sub-level visuals skip this test.
        if (!inSubLevel && !isVisible(ctx.frustum())) {
            // This return also leaves seenTick and seenVersion alone, so a tick that passed while
            // hidden triggers a rebuild once the basin is visible.
            return;
        }

        // Hand the items back to the CPU renderer until the skip hook is ready.
        if (!FlwCpuSkipHook.BASIN.ready(pos, camera, inSubLevel)) {
            fallBack();
            return;
        }

        int tick = FlwItemVisuals.clientTicks();
        int version = data.createTickController$dataVersion();
        if (!onGpu || lastAnimated || tick != seenTick || version != seenVersion || dirty.get() || lightDirty.get()) {
            // Cleared before the rebuild, not after it, so an update during the rebuild is not
            // lost.
            dirty.set(false);

            float pt = ctx.partialTick();
            boolean animated;
            try {
                gather();
                syncSlots();

                // A slot whose entry has no model yet can't be drawn.
                for (int i = 0; i < slots.size(); i++) {
                    // Every slot is checked before any instance changes, so a missing model in a
                    // later slot cannot leave earlier slots half rebuilt.
                    if (slots.get(i).entry.model() == null) {
                        fallBack();
                        return;
                    }
                }

                // The flag is consumed once here. New copies are lit when they are created, so
                // this only relights copies that already exist.
                boolean relight = lightDirty.getAndSet(false);
                for (int i = 0; i < slots.size(); i++) {
                    Slot slot = slots.get(i);
                    Model model = slot.entry.model();
                    if (model == null) {
                        fallBack();
                        return;
                    }
                    // Instances come from a per-model instancer, so a new model needs new copies.
                    if (slot.model != model) {
                        slot.deleteInstances();
                        slot.model = model;
                    }

                    int copies = copiesFor(slot.stack.getCount());
                    // Copies are trimmed from the end, so the copies that stay keep their order.
                    while (slot.copies.size() > copies) {
                        slot.copies.remove(slot.copies.size() - 1).delete();
                    }
                    while (slot.copies.size() < copies) {
                        TransformedInstance inst = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
                        relight(inst);
                        slot.copies.add(inst);
                    }
                    if (relight) {
                        for (TransformedInstance inst : slot.copies) {
                            relight(inst);
                        }
                    }
                }

                // Pose last; the GPU flag is only set once every instance is in place.
                animated = pose(pt);
            } catch (RuntimeException e) {
                // Any failure while building leaves the GPU flag unset and the CPU renderer
                // drawing.
                fallBack();
                return;
            }

            // Only reached after every slot has its instances and pose.
            holder.createTickController$setGpuItems(true);
            onGpu = true;
            lastAnimated = animated;
        }
        // Recorded on every visible frame, including frames that were skipped.
        seenTick = tick;
        seenVersion = version;
    }

    @Override
    public void update(float pt) {
        dirty.set(true);
    }

    public void updateLight(float pt) {
        lightDirty.set(true);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (Slot slot : slots) {
            for (TransformedInstance inst : slot.copies) {
                consumer.accept(inst);
            }
        }
    }

    @Override
    protected void _delete() {
        for (Slot slot : slots) {
            slot.deleteInstances();
            // Only deletion releases mesh entries. fallBack keeps them for a later return to the
            // GPU.
            ItemMeshCache.release(slot.entry);
        }
        slots.clear();
        holder.createTickController$setGpuItems(false);
    }

    /**
     * Hands the items back to the CPU renderer and deletes the instances; the
     * slots and their mesh entries are kept.
     */
    private void fallBack() {
        // Only writes when the flag is set, so repeated fallbacks do not write it again.
        if (holder.createTickController$gpuItems()) {
            holder.createTickController$setGpuItems(false);
        }
        for (Slot slot : slots) {
            slot.deleteInstances();
        }
        onGpu = false;
    }

    private void gather() {
        shownStacks.clear();
        // Collect the non-empty stacks of the item capability.
        IItemHandlerModifiable inv = accessor.createTickController$getItemCapability();
        // With no capability the list stays empty, and syncSlots then removes every slot.
        if (inv == null) {
            return;
        }
        for (int slot = 0, n = inv.getSlots(); slot < n; slot++) {
            ItemStack stack = inv.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                shownStacks.add(stack);
            }
        }
    }

    /**
     * Index-stable sync: slot {@code i} keeps its entry and instances while its
     * entry is alive and still matches the stack.
     */
    private void syncSlots() {
        int n = shownStacks.size();
        // Trailing slots beyond the current stack count are dropped, and their entries are
        // released.
        while (slots.size() > n) {
            Slot slot = slots.remove(slots.size() - 1);
            slot.deleteInstances();
            ItemMeshCache.release(slot.entry);
        }
        for (int i = 0; i < n; i++) {
            ItemStack stack = shownStacks.get(i);
            Slot slot;
            if (i < slots.size()) {
                slot = slots.get(i);
            } else {
                slot = new Slot();
                slots.add(slot);
            }
            // Covers a new slot, an entry the cache no longer keeps, and a stack that changed
            // item. Clearing model makes the instance loop create fresh copies.
            if (slot.entry == null || slot.entry.isDead() || !slot.entry.matches(stack)) {
                slot.deleteInstances();
                ItemMeshCache.release(slot.entry);
                slot.entry = ItemMeshCache.acquire(stack, ItemDisplayContext.GROUND);
                slot.model = null;
            }
            // Refreshed even when the entry is kept, so copiesFor sees the current count.
            slot.stack = stack;
        }
    }

    /**
     * 1 + count/8 copies, reduced when the stack-copies cap is positive.
     */
    private static int copiesFor(int count) {
        // For example, 64 items give 9 copies with no cap; with cap 3 the count is limited to 16,
        // giving 3 copies; cap 1 always gives 1 copy.
        int cap = TickControllerClientConfig.itemStackCopies;
        if (cap > 0) {
            count = Math.min(count, 8 * (cap - 1));
        }
        return count / 8 + 1;
    }

    /**
     * Height of the fluid surface, 0 when the basin holds less than one unit.
     */
    private static float fluidLevel(BasinBlockEntity basin, float pt) {
        float totalUnits = basin.getTotalFluidUnits(pt);
        if (totalUnits < 1) {
            return 0;
        }
        // For example, 1000 units: 0.5, then 1 - 0.25 = 0.75, so the surface sits at 0.125 +
        // 0.5625 = 0.6875. At 2000 units or more it sits at 0.875.
        float fluidLevel = Mth.clamp(totalUnits / 2000, 0, 1);
        fluidLevel = 1 - (1 - fluidLevel) * (1 - fluidLevel);
        return .125f + .75f * fluidLevel;
    }

    /**
     * Poses every copy: ingredient spin, bobbing on the fluid (only when there is
     * fluid), placement around the basin, and a seeded scatter per copy.
     *
     * @return whether anything in the pass animates
     */
    private boolean pose(float pt) {
        BasinBlockEntity be = blockEntity;
        LerpedFloat rotationAnimation = accessor.createTickController$getIngredientRotation();
        float fluidLevel = fluidLevel(be, pt);
        // Items sit 0.3 below the surface, kept between 0.125 and 0.6.
        float level = Mth.clamp(fluidLevel - .3f, .125f, .6f);
        float rot = rotationAnimation != null ? rotationAnimation.getValue(pt) : 0;

        // Bobbing items, a spinning rotation or a changing fluid amount animate.
        boolean animated = fluidLevel > 0 && !slots.isEmpty()
                || rotationAnimation != null && rotationAnimation.getValue(0) != rotationAnimation.getValue(1)
                || be.getTotalFluidUnits(0) != be.getTotalFluidUnits(1);

        ms.setIdentity();
        PoseTransformStack msr = TransformStack.of(ms);
        BlockPos visualPos = getVisualPosition();
        ms.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());
        ms.pushPose();
        ms.translate(.5, .2f, .5);
        msr.rotateYDegrees(rot);

        // Seeded from the position, so each pass scatters the copies the same way as long as slots
        // and copy counts stay the same.
        RandomSource r = RandomSource.create(pos.hashCode());
        Vec3 baseVector = new Vec3(1 / 8f, level, 0);
        int itemCount = slots.size();
        // A single item sits in the center instead of on the 1/8 ring.
        if (itemCount == 1) {
            baseVector = new Vec3(0, level, 0);
        }
        // With no slots this is infinite, but the loop below never runs.
        float anglePartition = 360f / itemCount;
        float renderTime = fluidLevel > 0 ? AnimationTickHolder.getRenderTime(be.getLevel()) : 0;

        for (int k = 0; k < slots.size(); k++) {
            Slot slot = slots.get(k);
            ms.pushPose();

            if (fluidLevel > 0) {
                // The bob ranges from 0.5/32 to 2.5/32 blocks above the resting height.
                ms.translate(0, (Mth.sin(renderTime / 12 + anglePartition * itemCount) + 1.5f) / 32, 0);
            }

            // With 3 items the angles run 360, 240, then 120 degrees.
            Vec3 itemPosition = VecHelper.rotate(baseVector, anglePartition * itemCount, Direction.Axis.Y);
            ms.translate(itemPosition.x, itemPosition.y, itemPosition.z);
            // itemCount counts down per item.
            msr.rotateYDegrees(anglePartition * itemCount + 35).rotateXDegrees(65);

            // Scatter every copy with the basin-seeded random source.
            for (int i = 0, size = slot.copies.size(); i < size; i++) {
                ms.pushPose();
                Vec3 vec = VecHelper.offsetRandomly(Vec3.ZERO, r, 1 / 16f);
                ms.translate(vec.x, vec.y, vec.z);
                TransformedInstance instance = slot.copies.get(i);
                instance.setTransform(ms.last()).setChanged();
                ms.popPose();
            }

            ms.popPose();
            itemCount--;
        }

        ms.popPose();
        return animated;
    }

    /**
     * One stack -> model -> GPU instances. Plain data driven only through
     * {@link BasinItemVisual#syncSlots} and {@link BasinItemVisual#pose}.
     */
    private static final class Slot {
        ItemStack stack;
        ItemMeshCache.Entry entry;
        Model model;
        // Instances themselves: count set by copiesFor.
        final List<TransformedInstance> copies = new ArrayList<>(2);

        /**
         * Clearing model makes the next pass recreate copies from the slot's entry.
         */
        void deleteInstances() {
            for (TransformedInstance inst : copies) {
                inst.delete();
            }
            copies.clear();
            model = null;
        }
    }

    /**
     * Creates a BasinItemVisual for eligible basins and a no-op visual otherwise;
     * never skips the vanilla render.
     */
    private static final class ItemsVisualizer implements BlockEntityVisualizer<BlockEntity> {

        @Override
        public BlockEntityVisual<? super BlockEntity> createVisual(VisualizationContext ctx, BlockEntity be, float pt) {
            // Basins that are not eligible get a visual that does nothing, so the CPU renderer
            // keeps drawing them.
            return eligible(be) ? castVisual(new BasinItemVisual(ctx, (BasinBlockEntity) be, pt)) : new FilterAttachingVisualizer.NoopVisual();
        }

        @Override
        public boolean skipVanillaRender(BlockEntity be) {
            // The vanilla render always runs. Hiding the CPU items is left to the holder flag and
            // the skip hook.
            return false;
        }

        /**
         * Unchecked cast to the visualizer's return type.
         */
        @SuppressWarnings("unchecked")
        private static BlockEntityVisual<? super BlockEntity> castVisual(BlockEntityVisual<?> visual) {
            return (BlockEntityVisual<? super BlockEntity>) visual;
        }
    }
}
