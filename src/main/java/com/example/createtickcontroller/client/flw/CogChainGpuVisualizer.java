/*
 * Replaces the Flywheel visualizer registered for the bits_n_bobs cogwheel_chain block entity type
 * with a wrapper, so that each visual it creates pairs the existing visual with a
 * CogChainGpuVisual. register() checks the mod, its supported version, CogChainBnb availability,
 * the block entity type and an existing visualizer, in that order, before swapping anything in.
 * createVisual falls back to the existing visual alone when the chain cannot attach or the visual
 * cannot be composed. Composite sends frame, tick, light, update and delete calls to both halves,
 * and Union merges the section sets of both halves into the one collector Flywheel supplies.
 */
package com.example.createtickcontroller.client.flw;

import com.example.createtickcontroller.client.DynamicVisualThrottle;
import com.mojang.logging.LogUtils;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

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

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

// Draws Bits'n'Bobs' cogwheel chains with Flywheel GPU instances. Wraps the original visualizer rather than replacing it, so the original visual
// keeps running next to the chain visual
public final class CogChainGpuVisualizer implements BlockEntityVisualizer<BlockEntity> {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The visualizer that was registered before the wrapper; it still builds the base visual and
     * decides skipVanillaRender.
     */
    private final BlockEntityVisualizer<BlockEntity> original;

    private CogChainGpuVisualizer(BlockEntityVisualizer<BlockEntity> original) {
        this.original = original;
    }

    // Returns true only when the GPU chain path is now active
    public static boolean register() {
        if (!ModList.get().isLoaded("bits_n_bobs")) return false;
        if (!CogChainBnb.supportedVersionLoaded()) {
            LOGGER.info("[CTC] Bits'n'Bobs is not version {} - cogwheel chains keep their CPU renderer", "0.0.44");
            return false;
        }
        if (!CogChainBnb.available()) return false;
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(
                ResourceLocation.fromNamespaceAndPath("bits_n_bobs", "cogwheel_chain"));
        if (type == null) {
            LOGGER.warn("[CTC] bits_n_bobs:cogwheel_chain block entity type not found - chains stay on the CPU");
            return false;
        }

        // Raw type so the wildcard-typed result can be handed to the constructor, which takes
        // BlockEntityVisualizer<BlockEntity>.
        BlockEntityVisualizer current = VisualizerRegistry.getVisualizer(type);
        // Without this check a second register() call would wrap the wrapper, nesting composites
        // and giving each block entity two chain visuals.
        if (current instanceof CogChainGpuVisualizer) return true; // already installed
        if (current == null) {
            LOGGER.warn("[CTC] bits_n_bobs:cogwheel_chain has no Flywheel visualizer - its chains stay on the CPU");
            return false;
        }

        VisualizerRegistry.setVisualizer(type, new CogChainGpuVisualizer(current));
        return true;
    }

    @Override
    public BlockEntityVisual<? super BlockEntity> createVisual(VisualizationContext ctx, BlockEntity be, float partialTick) {
        BlockEntityVisual<? super BlockEntity> orig = original.createVisual(ctx, be, partialTick);
        // Only compose when the chain can attach and the original visual can be wrapped; otherwise keep the original alone
        if (orig == null || !CogChainGpuVisual.canAttach(be) || !FilterCompositeVisual.canCompose(orig)) return orig;
        // The cast to KineticBlockEntity depends on canAttach having accepted this block entity.
        return new Composite(orig, new CogChainGpuVisual(ctx, (KineticBlockEntity) be, partialTick));
    }

    @Override
    public boolean skipVanillaRender(BlockEntity be) {
        // The wrapper leaves the vanilla render decision to the original visualizer.
        return original.skipVanillaRender(be);
    }

    // Runs the original visual and the chain visual as one block entity visual, forwarding each lifecycle call the original supports
    public static final class Composite implements BlockEntityVisual<BlockEntity>, SimpleDynamicVisual, SimpleTickableVisual, LightUpdatedVisual, DynamicVisualThrottle.Forwarding {
        private final BlockEntityVisual<?> original;
        private final CogChainGpuVisual chain;

        Composite(BlockEntityVisual<?> original, CogChainGpuVisual chain) {
            this.original = original;
            this.chain = chain;
        }

        @Override
        public void beginFrame(DynamicVisual.Context ctx) {
            if (original instanceof SimpleDynamicVisual d) d.beginFrame(ctx);
            chain.beginFrame(ctx);
        }

        @Override
        public void ctc$beginFrameThrottled(DynamicVisual.Context ctx, DynamicVisualThrottle.Frame frame) {
            // Only the original goes through the throttle; the chain still gets a plain beginFrame
            // on every throttled call.
            if (original instanceof SimpleDynamicVisual d) DynamicVisualThrottle.forwardFrame(d, ctx, frame);
            chain.beginFrame(ctx);
        }

        @Override
        public void tick(TickableVisual.Context ctx) {
            if (original instanceof SimpleTickableVisual t) t.tick(ctx);
            chain.tick(ctx);
        }

        @Override
        public void setSectionCollector(SectionTrackedVisual.SectionCollector sectionCollector) {
            // Both visuals share one collector, so report the union of the original's sections and the chain's
            Union union = new Union(sectionCollector);
            // The original reports as side a and the chain as side b; if the original does not
            // track sections, side a stays empty and only the chain's sections reach the
            // collector.
            if (original instanceof SectionTrackedVisual sv) sv.setSectionCollector(union.side(true));
            chain.setSectionCollector(union.side(false));
        }

        @Override
        public void updateLight(float partialTick) {
            if (original instanceof LightUpdatedVisual l) l.updateLight(partialTick);
            chain.updateLight(partialTick);
        }

        @Override
        public void collectCrumblingInstances(Consumer<Instance> consumer) {
            // Only the original's instances are handed over for the crumbling overlay; the chain's
            // instances are not.
            original.collectCrumblingInstances(consumer);
        }

        @Override
        public void update(float partialTick) {
            original.update(partialTick);
            chain.update(partialTick);
        }

        @Override
        public void delete() {
            // The finally block deletes the chain's instances even when deleting the original
            // throws.
            try {
                original.delete();
            } finally {
                chain.delete();
            }
        }
    }

    // Unions the section sets of two sides into one collector
    private static final class Union {
        private final SectionTrackedVisual.SectionCollector target;
        /**
         * Both sides start empty, so the first report from one side is forwarded alone. Example:
         * the original reports {1, 2} and the target gets {1, 2}; the chain then reports {2, 3}
         * and the target gets {1, 2, 3}.
         */
        private LongSet a = LongSet.of();
        private LongSet b = LongSet.of();

        Union(SectionTrackedVisual.SectionCollector target) {
            this.target = target;
        }

        SectionTrackedVisual.SectionCollector side(boolean isA) {
            return sections -> {
                // Locks the Union so that storing one side's set and computing and sending the
                // union happen as one step when both sides report at once.
                synchronized (this) {
                    // The incoming set is copied, so later changes the caller makes to it do not
                    // alter the stored side.
                    LongSet copy = new LongOpenHashSet(sections);
                    if (isA) this.a = copy;
                    else this.b = copy;
                    LongSet u = new LongOpenHashSet(a);
                    u.addAll(b);
                    target.sections(u);
                }
            };
        }
    }
}
