/*
 * Combines a block entity's existing visual with a GpuPartsVisual so they act as one visual. Each
 * tick, light update, update, crumbling query and delete goes to the wrapped visual first and then
 * to the parts. The factory `of` picks the Dynamic subclass only when the wrapped visual is a
 * SimpleDynamicVisual, so per-frame calls reach only visuals that accept them. When the wrapped
 * visual tracks sections, its section reports are widened to include the block's own section, and
 * the parts get a collector that drops every report.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.DynamicVisualThrottle;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.LightUpdatedVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class GpuCompositeVisual implements BlockEntityVisual<BlockEntity>, SimpleTickableVisual, LightUpdatedVisual {
    /**
     * Collector that ignores every set it receives; the parts get it when the wrapped visual
     * reports the sections.
     */
    private static final SectionTrackedVisual.SectionCollector NO_SECTIONS = sections -> {
    };

    protected final BlockEntityVisual<?> original;
    protected final GpuPartsVisual<?> parts;

    /**
     * Section of the block position, packed with SectionPos.asLong and added to any section set
     * the wrapped visual reports.
     */
    private final long ownSection;

    protected GpuCompositeVisual(BlockEntityVisual<?> original, GpuPartsVisual<?> parts, long ownSection) {
        this.original = original;
        this.parts = parts;
        this.ownSection = ownSection;
    }

    /**
     * Chooses the class from the runtime type of original, so only SimpleDynamicVisual originals
     * get beginFrame forwarding.
     */
    public static GpuCompositeVisual of(BlockEntityVisual<?> original, GpuPartsVisual<?> parts, BlockEntity be) {
        long ownSection = SectionPos.asLong(be.getBlockPos());
        return original instanceof SimpleDynamicVisual
                ? new Dynamic(original, parts, ownSection)
                : new GpuCompositeVisual(original, parts, ownSection);
    }

    @Override
    public void tick(TickableVisual.Context ctx) {
        // The wrapped visual is ticked only if it is tickable; the parts are ticked
        // unconditionally.
        if (original instanceof SimpleTickableVisual st) {
            st.tick(ctx);
        }
        parts.tick(ctx);
    }

    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        // Reporting goes through the wrapped visual, which is wrapped so that every set it reports
        // also contains ownSection.
        if (original instanceof SectionTrackedVisual st) {
            var own = new OwnSectionCollector(sectionCollector, ownSection);
            st.setSectionCollector(own);
            // Only the wrapped visual's widened sets reach the real collector; section sets from
            // the parts are dropped.
            parts.setSectionCollector(NO_SECTIONS);
            // If the wrapped visual did not report during setSectionCollector, an empty set is
            // sent, which the wrapper widens to just ownSection.
            if (!own.called) {
                own.sections(new LongOpenHashSet());
            }
        } else {
            parts.setSectionCollector(sectionCollector);
        }
    }

    @Override
    public void updateLight(float partialTick) {
        if (original instanceof LightUpdatedVisual lv) {
            lv.updateLight(partialTick);
        }
        parts.updateLight(partialTick);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        original.collectCrumblingInstances(consumer);
        parts.collectCrumblingInstances(consumer);
    }

    @Override
    public void update(float partialTick) {
        original.update(partialTick);
        parts.update(partialTick);
    }

    @Override
    public void delete() {
        // The finally block still deletes the parts if the wrapped visual's delete throws.
        try {
            original.delete();
        } finally {
            parts.delete();
        }
    }

    private static final class OwnSectionCollector implements SectionTrackedVisual.SectionCollector {
        private final SectionTrackedVisual.SectionCollector delegate;
        private final long ownSection;
        /**
         * Set on the first report so setSectionCollector can tell whether the wrapped visual
         * reported during its own call.
         */
        volatile boolean called;

        OwnSectionCollector(SectionTrackedVisual.SectionCollector delegate, long ownSection) {
            this.delegate = delegate;
            this.ownSection = ownSection;
        }

        @Override
        public void sections(LongSet sections) {
            this.called = true;
            // A set that already holds ownSection is passed on as is. Otherwise a copy is
            // extended, so the caller's set is left unchanged. For example, {a} becomes {a,
            // ownSection}.
            if (sections.contains(ownSection)) {
                delegate.sections(sections);
            } else {
                LongSet widened = new LongOpenHashSet(sections);
                widened.add(ownSection);
                delegate.sections(widened);
            }
        }
    }

    /**
     * Adds per-frame forwarding to the wrapped visual, both plain and throttled. The parts receive
     * no frame calls here.
     */
    public static final class Dynamic extends GpuCompositeVisual implements SimpleDynamicVisual,
            DynamicVisualThrottle.Forwarding {
        Dynamic(BlockEntityVisual<?> original, GpuPartsVisual<?> parts, long ownSection) {
            super(original, parts, ownSection);
        }

        @Override
        public void beginFrame(DynamicVisual.Context ctx) {
            ((SimpleDynamicVisual) original).beginFrame(ctx);
        }

        @Override
        public void ctc$beginFrameThrottled(DynamicVisual.Context ctx, DynamicVisualThrottle.Frame frame) {
            // The throttled path hands the frame to DynamicVisualThrottle.forwardFrame instead of
            // calling beginFrame directly.
            DynamicVisualThrottle.forwardFrame((SimpleDynamicVisual) original, ctx, frame);
        }
    }
}
