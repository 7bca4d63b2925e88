package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.DynamicVisualThrottle;
import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.LightUpdatedVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.slf4j.Logger;

/**
 * Flywheel BlockEntityVisualizer decorator for {@code chain_conveyor}: the original visual
 * plus a {@link ChainGpuVisual}. When there is no original visual, or the chain visual
 * cannot be attached, the original visual is returned unchanged and the chains keep
 * rendering on the CPU.
 */
public final class ChainGpuVisualizer implements BlockEntityVisualizer<ChainConveyorBlockEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final BlockEntityVisualizer<? super ChainConveyorBlockEntity> original;

    private ChainGpuVisualizer(BlockEntityVisualizer<? super ChainConveyorBlockEntity> original) {
        this.original = original;
    }

    /**
     * Installs the decorator over the visualizer registered for chain conveyors.
     * Returns {@code true} when the decorator is in place (idempotent), {@code false}
     * when chain conveyors have no Flywheel visualizer to wrap.
     */
    public static boolean register() {
        BlockEntityType<ChainConveyorBlockEntity> type = AllBlockEntityTypes.CHAIN_CONVEYOR.get();
        BlockEntityVisualizer<? super ChainConveyorBlockEntity> current = VisualizerRegistry.getVisualizer(type);
        // A second call returns here, so the decorator is never wrapped inside another copy of
        // itself.
        if (current instanceof ChainGpuVisualizer) {
            return true; // already installed
        }
        if (current == null) {
            LOGGER.warn("[CTC] chain_conveyor has no Flywheel visualizer - its chains stay on the CPU");
            return false;
        }
        // The visualizer being replaced is kept as the delegate, so its visuals and its
        // skipVanillaRender decision still apply.
        VisualizerRegistry.setVisualizer(type, new ChainGpuVisualizer(current));
        return true;
    }

    @Override
    public BlockEntityVisual<? super ChainConveyorBlockEntity> createVisual(
            VisualizationContext ctx, ChainConveyorBlockEntity be, float partialTick) {
        BlockEntityVisual<? super ChainConveyorBlockEntity> orig =
                original.createVisual(ctx, be, partialTick);
        // orig may be null: nothing to decorate, the chains stay CPU.
        if (orig == null || !ChainGpuVisual.canAttach(be) || !FilterCompositeVisual.canCompose(orig)) {
            return orig;
        }
        // The chain visual is built only after all three checks pass, so no chain instances are
        // created for a block entity that falls back to the original visual.
        return new Composite(orig, new ChainGpuVisual(ctx, be, partialTick));
    }

    @Override
    public boolean skipVanillaRender(ChainConveyorBlockEntity be) {
        // The original visualizer's decision is forwarded unchanged.
        return original.skipVanillaRender(be);
    }

    /**
     * Composite of the wrapped visual and {@link ChainGpuVisual}: forwards every
     * {@link SimpleDynamicVisual} / {@link SimpleTickableVisual} / {@link LightUpdatedVisual}
     * hook to both, delegates crumbling instances to the original only, and merges the
     * two halves' section claims.
     */
    public static final class Composite
            implements BlockEntityVisual<BlockEntity>, SimpleDynamicVisual, SimpleTickableVisual, LightUpdatedVisual, DynamicVisualThrottle.Forwarding {
        private final BlockEntityVisual<?> original;
        private final ChainGpuVisual chains;

        Composite(BlockEntityVisual<?> original, ChainGpuVisual chains) {
            this.original = original;
            this.chains = chains;
        }

        @Override
        public void beginFrame(DynamicVisual.Context ctx) {
            if (original instanceof SimpleDynamicVisual dyn) {
                dyn.beginFrame(ctx);
            }
            chains.beginFrame(ctx);
        }

        @Override
        public void ctc$beginFrameThrottled(DynamicVisual.Context ctx, DynamicVisualThrottle.Frame frame) {
            // The original visual goes through the throttle; the chains run every frame.
            if (original instanceof SimpleDynamicVisual dyn) {
                DynamicVisualThrottle.forwardFrame(dyn, ctx, frame);
            }
            chains.beginFrame(ctx);
        }

        @Override
        public void tick(TickableVisual.Context ctx) {
            if (original instanceof SimpleTickableVisual tickable) {
                tickable.tick(ctx);
            }
            chains.tick(ctx);
        }

        @Override
        public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
            // Each call builds a fresh Union with both halves empty. If the original is not
            // section-tracked, its half stays empty and only the chain sections reach the
            // collector.
            Union union = new Union(sectionCollector);
            if (original instanceof SectionTrackedVisual tracked) {
                tracked.setSectionCollector(union.side(true));
            }
            chains.setSectionCollector(union.side(false));
        }

        @Override
        public void updateLight(float partialTick) {
            if (original instanceof LightUpdatedVisual lightUpdated) {
                lightUpdated.updateLight(partialTick);
            }
            chains.updateLight(partialTick);
        }

        @Override
        public void collectCrumblingInstances(Consumer<Instance> consumer) {
            // Only the original's instances are handed over, so the breaking overlay never covers
            // the chain instances.
            original.collectCrumblingInstances(consumer);
        }

        @Override
        public void update(float partialTick) {
            original.update(partialTick);
            chains.update(partialTick);
        }

        @Override
        public void delete() {
            // The finally block deletes the chains even when the original's delete throws. That
            // exception still propagates afterwards.
            try {
                original.delete();
            } finally {
                chains.delete();
            }
        }
    }

    /**
     * Merges the section claims of the two {@link Composite} halves. Writing one
     * half's collector directly would replace the other half's sections, so each
     * half stores its own set and the union is forwarded to the real collector.
     */
    private static final class Union {
        private final SectionTrackedVisual.SectionCollector target;
        /**
         * Both halves start empty, so the first report from either side already forwards a
         * complete union.
         */
        private LongSet first = LongSet.of();
        private LongSet second = LongSet.of();

        Union(SectionTrackedVisual.SectionCollector target) {
            this.target = target;
        }

        SectionTrackedVisual.SectionCollector side(boolean isFirst) {
            return sections -> set(isFirst, sections);
        }

        /**
         * Synchronized so that replacing one half and reading both halves happen together. Without
         * it, concurrent reports from the two sides could forward a union missing one half's
         * latest sections.
         */
        private synchronized void set(boolean isFirst, LongSet sections) {
            // The stored claim is a copy, so it does not change if the caller later modifies the
            // set it passed.
            LongSet copy = new LongOpenHashSet(sections);
            if (isFirst) {
                first = copy;
            } else {
                second = copy;
            }
            // A new set is sent every time. Example: first {A, B} and second {B, C} forward {A, B,
            // C}.
            LongSet union = new LongOpenHashSet(first);
            union.addAll(second);
            target.sections(union);
        }
    }
}
