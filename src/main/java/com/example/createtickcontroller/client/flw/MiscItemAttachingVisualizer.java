/*
 * Replaces a block-entity type's registered Flywheel visualizer with a wrapper that keeps the old
 * one as its delegate and adds an item visual. createVisual builds the original visual, then runs
 * three checks: eligibility, the exact renderer class and composability. Only then does it ask the
 * factory for an item part and merge it through MiscItemCompositeVisual. Any failed check or null
 * part leaves the original visual, or a no-op visual when there is none. Refused types go into
 * this class's own static set, separate from the one in GpuPartsVisualizer.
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

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Wraps a block-entity type's Flywheel visualizer so that eligible machines get a {@link MiscItemPartVisual} for their
 * items, composed with the original visual. Items stay on the CPU when the type is drawn by another renderer than
 * the expected one, or when its original visual cannot be composed.
 */
public final class MiscItemAttachingVisualizer<T extends BlockEntity> implements BlockEntityVisualizer<T> {

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Types already reported as keeping their items on the CPU, so each is logged once. */
    private static final Set<BlockEntityType<?>> REFUSED_TYPES = ConcurrentHashMap.newKeySet();

    /**
     * Receives every eligible block entity of the type unfiltered; unlike the parts factory,
     * install adds no class check around it.
     */
    @FunctionalInterface
    public interface PartFactory {
        /** Null when no item visual is built for this block entity. */
        @Nullable MiscItemPartVisual<?> create(VisualizationContext ctx, BlockEntity blockEntity, float partialTick);
    }

    /**
     * Null when the type had no visualizer at install time.
     */
    @Nullable
    private final BlockEntityVisualizer<? super T> original;
    private final PartFactory factory;
    /**
     * Compared by name against the renderer the dispatcher returns for each block entity.
     */
    private final String rendererClass;

    private MiscItemAttachingVisualizer(@Nullable BlockEntityVisualizer<? super T> original, PartFactory factory,
            String rendererClass) {
        this.original = original;
        this.factory = factory;
        this.rendererClass = rendererClass;
    }

    /**
     * @param rendererClass the fully qualified class name of the renderer the type must be drawn by
     * @return whether this call installed the wrapper
     */
    public static <T extends BlockEntity> boolean install(BlockEntityType<T> type, PartFactory factory,
            String rendererClass) {
        // Null when no visualizer is registered for the type.
        BlockEntityVisualizer<? super T> current = VisualizerRegistry.getVisualizer(type);
        // Already wrapped: returns false, and this call's factory and renderer class are not used.
        if (current instanceof MiscItemAttachingVisualizer) {
            return false;
        }
        // Installed even when the type has no visualizer yet; the item visual then stands alone.
        VisualizerRegistry.setVisualizer(type, new MiscItemAttachingVisualizer<>(current, factory, rendererClass));
        LOGGER.info("[CTC] GPU items enabled for {} ({})",
                BlockEntityType.getKey(type),
                current == null ? "no previous visual" : "with " + current.getClass().getName());
        return true;
    }

    /**
     * Only real block entities of this client's level that carry the GPU-items holder get an item visual.
     */
    static boolean eligible(BlockEntity be) {
        // Example: a virtual SmartBlockEntity, one with no level, or one whose level is not the
        // client's current level gets false, and so gets only the original visual.
        return be instanceof SmartBlockEntity sbe && be instanceof MiscGpuItemsHolder
                && !sbe.isVirtual()
                && be.getLevel() != null && be.getLevel() == Minecraft.getInstance().level;
    }

    @Override
    public BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        // The original visual is always created first, so it draws whether or not items are
        // attached.
        BlockEntityVisual<? super T> orig = original != null
                ? original.createVisual(ctx, blockEntity, partialTick) : null;
        if (!eligible(blockEntity)) {
            return orig != null ? orig : cast(new FilterAttachingVisualizer.NoopVisual());
        }
        // Checked for every block entity. A refused type is not short-circuited here, unlike in
        // the parts wrapper.
        if (!expectedRenderer(blockEntity)) {
            return orig != null ? orig : cast(new FilterAttachingVisualizer.NoopVisual());
        }
        // A visual that cannot be composed keeps its type's items on the CPU
        if (orig != null && !FilterCompositeVisual.canCompose(orig)) {
            if (REFUSED_TYPES.add(blockEntity.getType())) {
                LOGGER.info("[CTC] {} has a custom-plan Flywheel visual ({}) - its items stay on the CPU",
                        BlockEntityType.getKey(blockEntity.getType()), orig.getClass().getName());
            }
            return orig;
        }
        // Reached only after all three checks pass, but the factory may still return null.
        MiscItemPartVisual<?> part = factory.create(ctx, blockEntity, partialTick);
        if (part == null) {
            return orig != null ? orig : cast(new FilterAttachingVisualizer.NoopVisual());
        }
        // With no original, the item part is returned on its own, cast to the wrapper's visual
        // type.
        if (orig == null) {
            return cast(part);
        }
        // Unlike the parts composite, this one is built without the block entity.
        return cast(MiscItemCompositeVisual.of(orig, part));
    }

    /**
     * Whether the block entity is drawn by the expected renderer class; if not, its items stay on the CPU.
     */
    private boolean expectedRenderer(T blockEntity) {
        BlockEntityRenderer<T> renderer;
        try {
            // A failure looking up the renderer counts as unexpected, without logging or marking
            // the type.
            renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        } catch (RuntimeException e) {
            return false;
        }
        // Exact class-name match: a subclass or any other renderer does not qualify.
        if (renderer != null && renderer.getClass().getName().equals(rendererClass)) {
            return true;
        }
        // This set is shared with the composition refusal, so a type is logged once, for whichever
        // reason comes first.
        if (REFUSED_TYPES.add(blockEntity.getType())) {
            LOGGER.info("[CTC] {} is drawn by {} (expected {}) - its items stay on the CPU",
                    BlockEntityType.getKey(blockEntity.getType()),
                    renderer == null ? "no renderer" : renderer.getClass().getName(), rendererClass);
        }
        // A null renderer also ends here; it is logged as no renderer.
        return false;
    }

    @Override
    public boolean skipVanillaRender(T blockEntity) {
        // Only the original decides whether vanilla rendering is skipped.
        return original != null && original.skipVanillaRender(blockEntity);
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityVisual<? super T> cast(BlockEntityVisual<?> visual) {
        // Unchecked: callers pass only the original visual, the item visual, their composite or a
        // no-op visual.
        return (BlockEntityVisual<? super T>) visual;
    }
}
