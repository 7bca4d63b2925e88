package com.example.createtickcontroller.util;

import com.example.createtickcontroller.compat.TessellateRegionsCompat;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.mojang.logging.LogUtils;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlock;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlock;
import com.simibubi.create.content.logistics.packagerLink.PackagerLinkBlockEntity;
import com.simibubi.create.content.logistics.packagerLink.RequestPromiseQueue;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.createmod.catnip.data.Iterate;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Coalesces packager stock checks: deferred targets are queued and their stock check is run once
 * in {@link #flush()}. Inactive while Tessellate runs region loops asynchronously.
 */
public final class PackagerStockCoalesce {
    private PackagerStockCoalesce() {
    }

    /**
     * Lock-free, so beforeVaultLoss can iterate while other code enqueues; that iteration may or
     * may not see concurrent additions.
     */
    private static final ConcurrentLinkedQueue<Target> QUEUE = new ConcurrentLinkedQueue<>();

    /** Implemented by mixin on packagers whose stock check can be deferred. */
    public interface Target {
        void createTickController$flushStockCheck();

        void createTickController$materializeIfConsumer();

        void createTickController$materializeNow();

        /** Rebuilds now if this target faces the given controller; returns whether it did. */
        boolean createTickController$rebuildIfFacing(Level level, BlockPos controller);
    }

    /** Implemented by mixin on inventories that track pending targets. */
    public interface Watched {
        void createTickController$addPending(Target target);

        void createTickController$removePending(Target target);
    }

    /** Per-thread marker of the wrapper currently being changed. */
    public static final class Scope {
        public Object wrapper;
    }
    /**
     * One Scope per thread, so changes running on different threads do not see each other's
     * marker.
     */
    private static final ThreadLocal<Scope> SCOPE = ThreadLocal.withInitial(Scope::new);

    public static Scope scope() {
        return SCOPE.get();
    }

    /** Whether this thread is currently inside a change of the given wrapper. */
    public static boolean insideChangeOf(Object wrapper) {
        // Compared by reference. A null argument matches whenever no change is in progress on this
        // thread.
        return SCOPE.get().wrapper == wrapper;
    }

    // Counters shown by ServerPerf160.
    public static final StripedCounter DEFERRED = new StripedCounter();
    public static final StripedCounter WAITING = new StripedCounter();
    public static final StripedCounter FLUSHED = new StripedCounter();
    public static final StripedCounter READER_DROPPED = new StripedCounter();
    public static final StripedCounter MATERIALIZED_EARLY = new StripedCounter();
    public static final StripedCounter BASELINE_LOST = new StripedCounter();
    public static final StripedCounter DEAD_WRAPPER = new StripedCounter();
    public static final StripedCounter BEFORE_LOSS = new StripedCounter();

    // Refreshed on every flush; assumed async until the first successful check.
    private static volatile boolean async = true;

    /**
     * Stays false until the first flush has seen no async region loops, even when enabled in
     * config.
     */
    public static boolean active() {
        return TickControllerConfig.packagerStockCheckCoalesce && !async;
    }

    /** Whether Tessellate's asynchronous region loops keep this feature off. */
    public static boolean asyncBlocked() {
        return async;
    }

    /** Rebuilds queued targets facing a vault controller before that vault loses its contents. */
    public static void beforeVaultLoss(Level level, BlockPos controllerPos) {
        // Client levels are skipped. An empty queue returns before any iteration.
        if (level == null || level.isClientSide() || controllerPos == null || QUEUE.isEmpty()) {
            return;
        }
        // Targets are not removed here; each one that rebuilt still gets its stock check at the
        // next flush.
        for (Target target : QUEUE) {
            // Caught per target so one failing rebuild does not stop the rest.
            try {
                if (target.createTickController$rebuildIfFacing(level, controllerPos)) {
                    BEFORE_LOSS.inc();
                }
            } catch (RuntimeException e) {
                logOnce(e);
            }
        }
    }

    public static void enqueue(Target target) {
        QUEUE.add(target);
    }

    /** Refreshes the async state and runs every queued stock check. */
    public static void flush() {
        try {
            // Any throwable from the compat check, such as absent Tessellate classes, is treated
            // as async and keeps the feature off.
            async = TessellateRegionsCompat.asyncRegionLoops();
        } catch (Throwable t) {
            async = true;
        }
        Target target;
        // Targets enqueued while draining are polled in this same loop.
        while ((target = QUEUE.poll()) != null) {
            try {
                target.createTickController$flushStockCheck();
            } catch (RuntimeException e) {
                logOnce(e);
            }
        }
    }

    public static void clear() {
        QUEUE.clear();
    }

    private static volatile boolean logged = false;

    /** Logs the first rebuild failure only. */
    public static void logOnce(Throwable t) {
        if (logged) {
            return;
        }
        logged = true;
        LogUtils.getLogger().warn(
            "[CTC] packagerStockCheckCoalesce: rebuilding a packager's stock view failed (logged once); "
                + "that packager's next read rescans as Create does", t);
    }

    /**
     * Whether a restocking factory gauge or a stock link attached to this packager has queued
     * promises.
     */
    public static boolean arrivalQueueNonEmpty(PackagerBlockEntity packager, Level level) {
        BlockPos pos = packager.getBlockPos();
        // All six neighbours are examined. Unloaded positions are skipped before any block read.
        for (Direction d : Iterate.directions) {
            BlockPos p = pos.relative(d);
            if (!level.isLoaded(p)) {
                continue;
            }
            BlockState state = level.getBlockState(p);
            // Factory gauge mounted on this packager in restocker mode.
            if (AllBlocks.FACTORY_GAUGE.has(state)) {
                // Only a gauge whose connected direction is d counts as mounted on this packager,
                // not one attached to another block beside it.
                if (FactoryPanelBlock.connectedDirection(state) != d) {
                    continue;
                }
                if (!(level.getBlockEntity(p) instanceof FactoryPanelBlockEntity fpbe) || !fpbe.restocker) {
                    continue;
                }
                for (FactoryPanelBehaviour behaviour : fpbe.panels.values()) {
                    if (!behaviour.isActive()) {
                        continue;
                    }
                    RequestPromiseQueue queue = behaviour.restockerPromises;
                    if (queue != null && !queue.isEmpty()) {
                        return true;
                    }
                }
            }
            // Stock link mounted on this packager: check the promises queued for its frequency.
            if (AllBlocks.STOCK_LINK.has(state) && PackagerLinkBlock.getConnectedDirection(state) == d
                && level.getBlockEntity(p) instanceof PackagerLinkBlockEntity plbe) {
                // freqId is passed on as null when the link has no behaviour.
                UUID freqId = plbe.behaviour == null ? null : plbe.behaviour.freqId;
                if (Create.LOGISTICS.hasQueuedPromises(freqId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the packager's target block is a loaded item vault. */
    public static boolean targetIsVault(PackagerBlockEntity packager, Level level) {
        // No target inventory or no target face means not a vault.
        if (packager.targetInventory == null) {
            return false;
        }
        BlockFace face = packager.targetInventory.getTarget();
        if (face == null) {
            return false;
        }
        BlockPos target = face.getConnectedPos();
        // isLoaded is tested first so the block state of an unloaded position is never read.
        return level.isLoaded(target) && AllBlocks.ITEM_VAULT.has(level.getBlockState(target));
    }
}
