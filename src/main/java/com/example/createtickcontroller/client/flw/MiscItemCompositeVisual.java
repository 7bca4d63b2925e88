/*
 * Combines an original block-entity visual with a MiscItemPartVisual so Flywheel sees a single
 * visual. Frame, light, update, crumbling and delete calls go to the original first and the item
 * part second. The original receives only the calls whose interface it implements, and it gets
 * ticks only through the Tickable subclass that of picks. Section reporting is merged so the
 * collector receives one set covering both parts. The throttled path lets DynamicVisualThrottle
 * pace the original's frames while the item part sees every frame.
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

import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Wraps an original renderer's visual with the GPU item visual for one block entity.
 *
 * <p>The original visual keeps owning all the non-item geometry. Every lifecycle call is
 * forwarded to it, while the item part is driven from the same calls with the same contexts.
 */
public class MiscItemCompositeVisual implements BlockEntityVisual<BlockEntity>, SimpleDynamicVisual, LightUpdatedVisual, DynamicVisualThrottle.Forwarding {

    /**
     * May be any block-entity visual; its optional interfaces are tested with instanceof at each
     * call.
     */
    protected final BlockEntityVisual<?> original;
    /**
     * Called after the original for every forwarded lifecycle call except tick.
     */
    protected final MiscItemPartVisual<?> items;

    /**
     * Both parts receive every lifecycle call. The original is always called first, and the item
     * part second.
     */
    protected MiscItemCompositeVisual(BlockEntityVisual<?> original, MiscItemPartVisual<?> items) {
        this.original = original;
        this.items = items;
    }

    /**
     * Factory: a tick-capable original ({@link SimpleTickableVisual}) gets a tickable composite
     * so its tick loop still runs; everything else gets the plain frame-driven one.
     */
    public static MiscItemCompositeVisual of(BlockEntityVisual<?> original, MiscItemPartVisual<?> items) {
        // Only a SimpleTickableVisual original gets the Tickable subclass. The plain composite
        // does not implement ticking, so the original's tick loop would never be called through
        // it.
        if (original instanceof SimpleTickableVisual)
            return new Tickable(original, items);
        // Example: an original that implements only SimpleDynamicVisual gets this plain class; one
        // that implements SimpleTickableVisual gets Tickable.
        return new MiscItemCompositeVisual(original, items);
    }

    /** Runs the original's frame (if it is dynamic), then the item part's. */
    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // The original may not be dynamic; in that case only the item part gets the frame.
        if (original instanceof SimpleDynamicVisual d)
            d.beginFrame(ctx);
        items.beginFrame(ctx);
    }

    /**
     * Throttled path: the original's frame goes through the throttle, the item part runs every
     * time.
     */
    @Override
    public void ctc$beginFrameThrottled(DynamicVisual.Context ctx, DynamicVisualThrottle.Frame frame) {
        // Only the original's frame is throttled. The item part runs on every frame and does its
        // own change detection.
        if (original instanceof SimpleDynamicVisual d)
            DynamicVisualThrottle.forwardFrame(d, ctx, frame);
        items.beginFrame(ctx);
    }

    // Handed to the item part when the original reports the sections on its behalf.
    private static final SectionTrackedVisual.SectionCollector NO_SECTIONS = sections -> {
    };

    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
        // A section-tracked original reports once for both parts. The collector gets the union, so
        // the item sections are never sent as a separate set that would replace the original's.
        if (original instanceof SectionTrackedVisual st) {
            // The original reports the union of its own sections and the item sections.
            UnionSectionCollector union = new UnionSectionCollector(sectionCollector, items.lightSectionSet());
            // Installed on the original first; any report the original makes during this call sets
            // union.called.
            st.setSectionCollector(union);
            // The item part reports its sections as soon as it is given a collector. The no-op
            // collector stops that report from reaching the real collector.
            items.setSectionCollector(NO_SECTIONS);

            // If the original reported nothing, still report the item sections once.
            if (!union.called) union.sections(new it.unimi.dsi.fastutil.longs.LongOpenHashSet());
        } else {
            // There is no section-tracked original, so the item part reports straight to the real
            // collector.
            items.setSectionCollector(sectionCollector);
        }
    }

    @Override
    public void updateLight(float partialTick) {
        // The original is relit only if it handles light updates; the item part is always relit.
        if (original instanceof LightUpdatedVisual lu)
            lu.updateLight(partialTick);
        items.updateLight(partialTick);
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        // Both parts' instances go to the same consumer, so crumbling covers the item instances
        // too.
        original.collectCrumblingInstances(consumer);
        items.collectCrumblingInstances(consumer);
    }

    @Override
    public void update(float partialTick) {
        // Forwarded to the original unconditionally, since every BlockEntityVisual has update.
        original.update(partialTick);
        items.update(partialTick);
    }

    @Override
    public void delete() {
        // The item part is deleted even if the original throws.
        try { original.delete(); } finally { items.delete(); }
    }

    /**
     * Forwards whatever sections the original reports, widened by the item sections.
     * {@code called} is read by the caller right after the original's setup, hence the volatile.
     */
    private static final class UnionSectionCollector implements SectionTrackedVisual.SectionCollector {

        /**
         * The real collector that finally receives the widened set.
         */
        private final SectionTrackedVisual.SectionCollector delegate;
        /**
         * The item sections added to every report, taken from the item part when this collector
         * was built.
         */
        private final it.unimi.dsi.fastutil.longs.LongSet extra;
        /**
         * Stays false if the original never reports, which makes setSectionCollector send the item
         * sections alone.
         */
        volatile boolean called;

        UnionSectionCollector(SectionTrackedVisual.SectionCollector delegate, it.unimi.dsi.fastutil.longs.LongSet extra) {
            this.delegate = delegate;
            this.extra = extra;
        }

        /**
         * Example: the original reports {A, B} and extra is {B, C}; not all of extra is present,
         * so the delegate gets a new set {A, B, C}. If extra were {B}, the set {A, B} itself would
         * be passed on.
         */
        @Override
        public void sections(it.unimi.dsi.fastutil.longs.LongSet sections) {
            // This is set before delegating, so it stays true even if the delegate throws.
            called = true;
            // If the reported set already holds every item section, it is passed on as is and no
            // copy is made.
            if (sections.containsAll(extra)) {
                delegate.sections(sections);
            } else {
                // The union is built in a copy, so the original's own set is never modified.
                var union = new it.unimi.dsi.fastutil.longs.LongOpenHashSet(sections);
                union.addAll(extra);
                delegate.sections(union);
            }
        }
    }

    /**
     * Composite over a tick-capable original: additionally forwards ticks to it.
     */
    public static final class Tickable extends MiscItemCompositeVisual implements SimpleTickableVisual {

        /**
         * Package-private, so outside this package the only way to get one is through of.
         */
        Tickable(BlockEntityVisual<?> original, MiscItemPartVisual<?> items) {
            super(original, items);
        }

        /**
         * Ticks go only to the original. The item part is driven by frames alone.
         */
        @Override
        public void tick(TickableVisual.Context ctx) {
            // original is SimpleTickableVisual by construction (of() checked).
            ((SimpleTickableVisual) original).tick(ctx);
        }
    }
}
