/*
 * Installs itself in Flywheel's visualizer registry in place of a block-entity type's existing
 * visualizer, keeping that visualizer as its delegate. For each block entity it builds the
 * original visual first. It then asks the class-checked factory for a parts visual only if the
 * block entity passes canAttach, its type has not been refused, and the original visual can be
 * composed. When a parts visual is returned, GpuCompositeVisual merges the two. Refusals are
 * recorded per type in a static set shared by every wrapper, so a type refused once skips
 * composition from then on.
 */
package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Wraps a block-entity type's Flywheel visualizer so that eligible machines get a {@link GpuPartsVisual} composed
 * with the original visual. Types whose original visual cannot be composed keep it unchanged and their partial models
 * stay on the CPU.
 */
public final class GpuPartsVisualizer<T extends BlockEntity> implements BlockEntityVisualizer<T> {

    /**
     * Logs the install outcome and one refusal line per type.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Because this set is static, a type refused by any wrapper instance is refused by all of
     * them; the concurrent key set lets createVisual calls check and add to it without extra
     * locking.
     */
    private static final Set<BlockEntityType<?>> REFUSED_TYPES = ConcurrentHashMap.newKeySet();

    /**
     * Typed to the block-entity subclass; install wraps it in a class check so the stored factory
     * can accept any SmartBlockEntity.
     */
    @FunctionalInterface
    public interface PartsFactory<S extends SmartBlockEntity> {
        /** Null when no parts visual is built for this block entity. */
        @Nullable GpuPartsVisual<?> create(VisualizationContext ctx, S blockEntity, float partialTick);
    }

    /**
     * @param type the machine's block-entity type
     * @param requireOriginal when true, nothing is installed while the type has no Flywheel visualizer yet
     * @param beClass the block-entity class the factory accepts; other block entities of the type get no parts
     * @param factory creates the parts visual
     * @return true when the wrapper is installed (or already was), false when it was not installed
     */
    @SuppressWarnings("unchecked")
    public static <S extends SmartBlockEntity> boolean install(
            BlockEntityType<?> type, boolean requireOriginal, Class<S> beClass, PartsFactory<S> factory) {
        // Null when no Flywheel visualizer is registered for the type; the wrapper then keeps null
        // as its original.
        BlockEntityVisualizer<?> current = VisualizerRegistry.getVisualizer(type);
        // Already wrapped: no second wrapper is stacked, and the call still reports success.
        if (current instanceof GpuPartsVisualizer) {
            return true;
        }
        // With requireOriginal false, a missing visualizer is not an error: the wrapper is still
        // installed and parts visuals stand alone.
        if (requireOriginal && current == null) {
            LOGGER.warn("[CTC] {} has no Flywheel visualizer yet - GPU partial models not installed for it",
                    BlockEntityType.getKey(type));
            // Nothing is registered here, so a later call for the same type can still install once
            // a visualizer exists.
            return false;
        }
        // Other block-entity classes of the type get null here, so they keep only the original
        // visual.
        PartsFactory<SmartBlockEntity> checked = (ctx, be, pt) ->
                beClass.isInstance(be) ? factory.create(ctx, beClass.cast(be), pt) : null;
        // The previous visualizer, possibly null, becomes the delegate; the registry now returns
        // this wrapper for the type, which is what the instanceof check above detects on a repeat
        // call.
        VisualizerRegistry.setVisualizer(type, new GpuPartsVisualizer(current, checked));
        LOGGER.info("[CTC] GPU partial models enabled for {} ({})",
                BlockEntityType.getKey(type),
                current == null ? "no previous visual" : current.getClass().getName());
        return true;
    }

    /**
     * Null when the type had no visualizer at install time; every use checks for it.
     */
    @Nullable
    private final BlockEntityVisualizer<? super T> original;
    /**
     * Already wrapped with the class check from install, so it returns null for block entities of
     * the wrong class.
     */
    private final PartsFactory<SmartBlockEntity> factory;

    private GpuPartsVisualizer(@Nullable BlockEntityVisualizer<? super T> original,
            PartsFactory<SmartBlockEntity> factory) {
        this.original = original;
        this.factory = factory;
    }

    /**
     * Example: if a type's original visual fails canCompose, that visual is returned unchanged and
     * the type is added to the refused set. The next block entity of that type takes the early
     * return and never reaches the factory.
     */
    @SuppressWarnings("unchecked")
    @Override
    public BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        // The original visual is always created first, so the type draws as before whether or not
        // parts are attached.
        BlockEntityVisual<? super T> orig = original != null
                ? original.createVisual(ctx, blockEntity, partialTick) : null;
        // Once a type is refused, later block entities of it skip composition. The set is only
        // ever added to in this class.
        if (!GpuPartsVisual.canAttach(blockEntity) || REFUSED_TYPES.contains(blockEntity.getType())) {
            return orElseNoop(orig);
        }
        // A visual that cannot be composed keeps its type's partial models on the CPU
        if (orig != null && !FilterCompositeVisual.canCompose(orig)) {
            // add is true only the first time, so each type is logged once.
            if (REFUSED_TYPES.add(blockEntity.getType())) {
                LOGGER.info("[CTC] {} has a custom-plan Flywheel visual ({}) - its partial models stay on the CPU",
                        BlockEntityType.getKey(blockEntity.getType()), orig.getClass().getName());
            }
            return orig;
        }
        // Safe cast: canAttach already required a SmartBlockEntity.
        GpuPartsVisual<?> parts = factory.create(ctx, (SmartBlockEntity) blockEntity, partialTick);
        // A null from the factory, including a class mismatch, leaves the original visual alone,
        // and orElseNoop also covers a missing original.
        if (parts == null) {
            return orElseNoop(orig);
        }
        if (orig == null) {
            // With no original visual, the parts visual stands alone.
            return (BlockEntityVisual<? super T>) (BlockEntityVisual<?>) parts;
        }
        // Both visuals exist and the original is composable here, so they are merged, with the
        // block entity passed along.
        return GpuCompositeVisual.of(orig, parts, blockEntity);
    }

    private BlockEntityVisual<? super T> orElseNoop(@Nullable BlockEntityVisual<? super T> orig) {
        // Gives a visual even when there is neither an original nor a parts visual.
        return orig != null ? orig : new FilterAttachingVisualizer.NoopVisual();
    }

    @Override
    public boolean skipVanillaRender(T blockEntity) {
        // Only the original decides whether vanilla rendering is skipped; the parts visual never
        // changes that.
        return original != null && original.skipVanillaRender(blockEntity);
    }
}
