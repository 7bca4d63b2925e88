package com.example.createtickcontroller.client.flw;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.BlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Wraps a block entity type's Flywheel visualizer so that its visuals also carry an instanced
 * {@link FilterSlotVisual}. Without a previous visual the filter visual is used alone; a previous
 * visual is combined with it through {@link FilterCompositeVisual}, or kept as it is (filters stay
 * on the CPU) when the composite cannot forward all of its capabilities.
 */
public final class FilterAttachingVisualizer<T extends BlockEntity> implements BlockEntityVisualizer<T> {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Visual rebuilds queued per game tick.
    private static final int ATTACH_BUDGET_PER_TICK = 64;

    // Smaller share of the budget for block entities inside sub-levels.
    private static final int SUB_LEVEL_ATTACH_BUDGET_PER_TICK = 8;

    // Ticks before a block entity with a pending attach may be queued again.
    private static final long RETRY_TICKS = 40L;

    // Types whose original visual cannot be composed: their filters stay on the CPU.
    private static final Set<BlockEntityType<?>> REFUSED_TYPES = ConcurrentHashMap.newKeySet();

    // Per-tick budget, refilled whenever the game time changes.
    private static long budgetTick = Long.MIN_VALUE;
    private static int budgetLeft;
    private static int subLevelBudgetLeft;

    /**
     * Null when the type had no visualizer before wrapping; then only filter visuals are built.
     */
    @Nullable private final BlockEntityVisualizer<? super T> original;

    public FilterAttachingVisualizer(@Nullable BlockEntityVisualizer<? super T> original) {
        this.original = original;
    }

    @Override
    public BlockEntityVisual<? super T> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        // The original visual is built first in every branch, so the wrapped type renders as
        // before even where no filters are attached.
        BlockEntityVisual<? super T> orig = original != null ? original.createVisual(ctx, blockEntity, partialTick) : null;
        if (!FilterSlotVisual.canAttach(blockEntity)) {
            // nothing to attach: keep the original visual, or hand out an empty one instead of null
            return orig != null ? orig : new NoopVisual();
        }
        // Relies on canAttach accepting only SmartBlockEntity instances; any other block entity
        // would throw ClassCastException here.
        SmartBlockEntity sbe = (SmartBlockEntity) blockEntity;
        if (orig == null) {
            return new FilterSlotVisual(ctx, sbe, partialTick);
        }
        if (!FilterCompositeVisual.canCompose(orig)) {
            // the original visual has a capability the composite cannot forward: keep it
            // un-wrapped and leave this block entity's filters on the CPU
            if (REFUSED_TYPES.add(blockEntity.getType())) {
                // Set.add returns true only for a type not refused before, so this line is logged
                // once per type.
                LOGGER.info("[CTC] {} has a custom-plan Flywheel visual ({}) - its filter items stay on the CPU",
                        BlockEntityType.getKey(blockEntity.getType()), orig.getClass().getName());
            }
            ((FlwGpuFiltersHolder) blockEntity).createTickController$setFilterVisualState(3);
            // State 3 was set above, so requestAttach stops at its first check for this block
            // entity from now on.
            return orig;
        }
        FilterSlotVisual filters = new FilterSlotVisual(ctx, sbe, partialTick);
        return FilterCompositeVisual.of(orig, filters);
    }

    /**
     * With no original visualizer this is false, so the vanilla renderer keeps drawing the block
     * entity.
     */
    @Override
    public boolean skipVanillaRender(T blockEntity) {
        // defer to the wrapped visualizer
        return original != null && original.skipVanillaRender(blockEntity);
    }

    /**
     * Wraps the block entity type's visualizer on first use and queues a remove+add of the block
     * entity, so Flywheel rebuilds its visual through {@link #createVisual}. Rate-limited by a
     * per-tick budget and a retry delay per block entity.
     */
    public static void requestAttach(SmartBlockEntity be, FlwGpuFiltersHolder holder) {
        int state = holder.createTickController$filterVisualState();
        // States 2 (attached), 3 (refused) and 4 (no filter behaviour) are final; only 0 and 1 go
        // on, 1 once its retry delay has passed.
        if (state == 2 || state == 3 || state == 4) return;

        Level level = be.getLevel();
        // Only block entities of the level the client shows; virtual or removed ones are never
        // rebuilt.
        if (level == null || level != Minecraft.getInstance().level || be.isVirtual() || be.isRemoved()) return;

        // no filtering behaviour: remember the outcome so the check is not repeated
        if (!FilterSlotVisual.hasFilteringBehaviour(be)) {
            // 4 needs both proven hooks and a definite negative, otherwise 3; with unproven hooks
            // definitelyNoFilteringBehaviour is not called. Both states are final.
            holder.createTickController$setFilterVisualState(
                    BehaviourHooks.PROVEN && FilterSlotVisual.definitelyNoFilteringBehaviour(be) ? 4 : 3);
            return;
        }

        // a queued attach gets RETRY_TICKS before the block entity may be queued again
        long now = level.getGameTime();
        long last = holder.createTickController$filterAttachTick();
        // Long.MIN_VALUE means never stamped. Example: stamped at 100, a call at 139 returns and
        // one at 140 goes on. If game time went backwards (now < last) the delay is ignored.
        if (last != Long.MIN_VALUE && now >= last && now - last < RETRY_TICKS) return;
        // Budgets are shared by all types and refill on any change of game time, backwards
        // included.
        if (budgetTick != now) {
            budgetTick = now;
            budgetLeft = ATTACH_BUDGET_PER_TICK;
            subLevelBudgetLeft = SUB_LEVEL_ATTACH_BUDGET_PER_TICK;
        }
        // A sub-level block entity needs both budgets; the main one is checked first.
        if (budgetLeft <= 0) return;

        BlockPos pos = be.getBlockPos();
        boolean inSubLevel = FlwSable.isInSubLevel(level, pos);
        if (inSubLevel && subLevelBudgetLeft <= 0) return;

        // stamp only once the budgets allow an attempt
        holder.createTickController$setFilterAttachTick(now);

        // From here an early return has already stamped the tick: a missing manager or an empty or
        // unloaded position is retried after RETRY_TICKS without spending budget.
        BlockEntityType<?> type = be.getType();
        // Type refused by an earlier createVisual; no rebuild is queued.
        if (REFUSED_TYPES.contains(type)) {
            holder.createTickController$setFilterVisualState(3);
            return;
        }
        VisualizationManager manager = VisualizationManager.get(level);
        if (manager == null) return;

        // A failed install marks this block entity refused instead of retrying.
        if (!install(type)) {
            holder.createTickController$setFilterVisualState(3);
            return;
        }

        // only rebuild visuals at loaded, non-empty positions
        if (level.isEmptyBlock(pos) || level.getChunkForCollisions(pos.getX() >> 4, pos.getZ() >> 4) == null) return;

        // Budget is spent only when a rebuild is actually queued.
        budgetLeft--;
        if (inSubLevel) subLevelBudgetLeft--;
        // Pending (1); this method never sets 2.
        holder.createTickController$setFilterVisualState(1);
        // Remove before add, so Flywheel drops the current visual and builds a new one through the
        // wrapper now registered.
        manager.blockEntities().queueRemove(be);
        manager.blockEntities().queueAdd(be);
    }

    private static <T extends BlockEntity> boolean install(BlockEntityType<T> type) {
        BlockEntityVisualizer<? super T> current = VisualizerRegistry.getVisualizer(type);
        // Keeps install idempotent and wrappers from nesting.
        if (current instanceof FilterAttachingVisualizer) return true; // already wrapped
        try {
            VisualizerRegistry.setVisualizer(type, new FilterAttachingVisualizer<>(current));
            LOGGER.info("[CTC] GPU filter slots enabled for {} ({})", BlockEntityType.getKey(type),
                    current == null ? "no previous visual" : current.getClass().getName());
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[CTC] Could not wrap the Flywheel visualizer of {} - filters stay on the CPU",
                    BlockEntityType.getKey(type), t);
            return false;
        }
    }

    /** Registers a wrapper around {@code inner} as the visualizer of {@code type}. */
    public static <T extends BlockEntity> void installWith(BlockEntityType<T> type,
            BlockEntityVisualizer<? super T> inner) {
        // Replaces whatever is registered, without the already-wrapped check that install makes.
        VisualizerRegistry.setVisualizer(type, new FilterAttachingVisualizer<>(inner));
    }

    /**
     * Whether the behaviour-list hooks were reported as working through a system property; a
     * warning is logged once when they were not.
     */
    private static final class BehaviourHooks {
        /**
         * Read once, on first use of PROVEN, which also logs the warning below at most once.
         */
        static final boolean PROVEN = "ok".equals(System.getProperty("createtickcontroller.filters.behaviourHooks"));

        static {
            if (!PROVEN) {
                LOGGER.warn("[CTC] Behaviour-list hooks not proven - filterless block entities keep their CPU filter call");
            }
        }
    }

    /** An empty visual of its own, returned where no other visual exists. */
    public static final class NoopVisual implements BlockEntityVisual<BlockEntity> {
        /**
         * Holds no instances, so update, crumbling and delete have nothing to do.
         */
        @Override
        public void collectCrumblingInstances(java.util.function.Consumer<Instance> consumer) {}

        @Override
        public void update(float partialTick) {}

        @Override
        public void delete() {}
    }
}
