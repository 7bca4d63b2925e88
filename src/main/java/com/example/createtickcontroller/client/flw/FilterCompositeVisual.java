package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.DynamicVisualThrottle;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.LightUpdatedVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visual.ShaderLightVisual;
import dev.engine_room.flywheel.api.visual.TickableVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleTickableVisual;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.Consumer;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Combines a block entity's original Flywheel visual with the instanced filter slot visual:
 * the original keeps rendering its own body and the filter visual is layered on top. Ticks,
 * light updates, section tracking, updates, crumbling and deletion are forwarded to both;
 * originals whose capabilities cannot be forwarded are not composed (see {@link #canCompose}).
 */
public class FilterCompositeVisual implements BlockEntityVisual<BlockEntity>, SimpleTickableVisual, LightUpdatedVisual {

    // given to the filters when the original tracks sections: their section is added to the
    // original's sets instead
    private static final SectionTrackedVisual.SectionCollector NO_SECTIONS = sections -> {};

    protected final BlockEntityVisual<?> original;
    protected final FilterSlotVisual filters;

    protected FilterCompositeVisual(BlockEntityVisual<?> original, FilterSlotVisual filters) {
        this.original = original;
        this.filters = filters;
    }

    /**
     * Whether the composite can forward every capability of the original visual; if not, the
     * original is kept un-wrapped.
     */
    public static boolean canCompose(BlockEntityVisual<?> original) {
        // Shader-light originals are never composed.
        if (original instanceof ShaderLightVisual) return false;
        // A section-tracked original is accepted only when it also takes light updates.
        if (original instanceof SectionTrackedVisual && !(original instanceof LightUpdatedVisual)) return false;
        // Dynamic originals only in the simple form, the one Dynamic can forward beginFrame to.
        if (original instanceof DynamicVisual && !(original instanceof SimpleDynamicVisual)) return false;
        // only simple ticking is forwarded, see tick()
        return !(original instanceof TickableVisual) || original instanceof SimpleTickableVisual;
    }

    /** Uses the dynamic variant when the original is a {@link SimpleDynamicVisual}. */
    public static FilterCompositeVisual of(BlockEntityVisual<?> original, FilterSlotVisual filters) {
        // Callers check canCompose first; this method accepts any original.
        return original instanceof SimpleDynamicVisual
                ? new Dynamic(original, filters)
                : new FilterCompositeVisual(original, filters);
    }

    @Override
    public void tick(TickableVisual.Context ctx) {
        // The original ticks before the filters; an original that does not tick is skipped.
        if (original instanceof SimpleTickableVisual t) {
            t.tick(ctx);
        }
        filters.tick(ctx);
    }

    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        if (original instanceof SectionTrackedVisual st) {
            // the original reports the sections, each set widened by the filters' own section
            OwnSectionCollector own = new OwnSectionCollector(sectionCollector, SectionPos.asLong(filters.blockPos()));
            st.setSectionCollector(own);
            // A no-op collector for the filters, so the given collector receives only the
            // original's sets, each widened, never a separate set from the filters.
            filters.setSectionCollector(NO_SECTIONS);
            // called is only set here when the original reported during its own
            // setSectionCollector.
            if (!own.called) {
                // the original reported nothing yet: report at least the filters' own section
                own.sections(new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
            }
        } else {
            // Without a section-tracked original the filters report straight to the given
            // collector.
            filters.setSectionCollector(sectionCollector);
        }
    }

    @Override
    public void updateLight(float partialTick) {
        // Light, like ticks, reaches the original first and the filters in any case.
        if (original instanceof LightUpdatedVisual lu) {
            lu.updateLight(partialTick);
        }
        filters.updateLight(partialTick);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        original.collectCrumblingInstances(consumer);
        filters.collectCrumblingInstances(consumer);
    }

    @Override
    public void update(float partialTick) {
        original.update(partialTick);
        filters.update(partialTick);
    }

    @Override
    public void delete() {
        // finally deletes the filters even when the original's delete throws; that exception still
        // propagates.
        try {
            original.delete();
        } finally {
            filters.delete();
        }
    }

    /**
     * Forwards each section set to the delegate with the filters' own section added; a set that
     * already contains it is passed on unchanged.
     */
    private static final class OwnSectionCollector implements SectionTrackedVisual.SectionCollector {
        private final SectionTrackedVisual.SectionCollector delegate;
        private final long ownSection;
        /** Set once a section set has been reported. */
        volatile boolean called;

        OwnSectionCollector(SectionTrackedVisual.SectionCollector delegate, long ownSection) {
            this.delegate = delegate;
            this.ownSection = ownSection;
        }

        @Override
        public void sections(LongSet sections) {
            // Set before delegating, so it stays set even if the delegate throws; volatile so
            // other threads see it.
            called = true;
            // The caller's set is never modified: passed on as is, or copied before adding.
            // Example: {A} with own section B reaches the delegate as a new set {A, B}.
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
     * Variant for originals that are {@link SimpleDynamicVisual}s: frames, throttled ones
     * included, are forwarded to the original.
     */
    public static final class Dynamic extends FilterCompositeVisual implements SimpleDynamicVisual, DynamicVisualThrottle.Forwarding {
        /**
         * Package-private; built only through of(), which guarantees a SimpleDynamicVisual
         * original.
         */
        Dynamic(BlockEntityVisual<?> original, FilterSlotVisual filters) {
            super(original, filters);
        }

        @Override
        public void beginFrame(DynamicVisual.Context ctx) {
            // only created for SimpleDynamicVisual originals, see of()
            ((SimpleDynamicVisual) original).beginFrame(ctx);
        }

        @Override
        public void ctc$beginFrameThrottled(DynamicVisual.Context ctx, DynamicVisualThrottle.Frame frame) {
            // Throttled frames also go to the original only; the filters receive no frames in
            // either path.
            DynamicVisualThrottle.forwardFrame((SimpleDynamicVisual) original, ctx, frame);
        }
    }
}
