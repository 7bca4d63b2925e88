package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.util.PackagerStockCoalesce;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.logistics.packager.InventorySummary;
import com.simibubi.create.content.logistics.packager.PackagerBlockEntity;
import com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryTrackerBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.VersionedInventoryWrapper;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Coalesces the packager's stock checks against a versioned target inventory.
 * Instead of rebuilding the {@link InventorySummary} (O(slots)) on every
 * {@code triggerStockCheck} while the target vault is changing, the read is
 * deferred: the wrapper's id and version are recorded, the packager is queued
 * for a later flush, and the last summary is returned meanwhile. The deferred
 * summary is built early whenever something reads, saves or loads the stock,
 * or when the packager has arrivals queued.
 */
@Mixin(value = PackagerBlockEntity.class, remap = false, priority = 900)
public abstract class PackagerStockCheckCoalesceMixin
        implements com.example.createtickcontroller.util.PackagerStockCoalesce.Target {

    @Shadow
    private InventorySummary availableItems;

    @Shadow
    private VersionedInventoryTrackerBehaviour invVersionTracker;

    /**
     * True while a stock read has been deferred; the wrapper, id and version
     * below describe the inventory state still to be materialized.
     */
    @Unique
    private volatile boolean createTickController$pending;

    /** Wrapper the deferred read was taken from. */
    @Unique
    private VersionedInventoryWrapper createTickController$coalesceInv;

    /** Snapshot of {@link VersionedInventoryWrapper#getId()} at coalesce time. */
    @Unique
    private int createTickController$pendingId;

    /** Snapshot of {@link VersionedInventoryWrapper#getVersion()} at coalesce time. */
    @Unique
    private int createTickController$pendingVersion;

    /** True while this packager sits in the flush queue. */
    @Unique
    private volatile boolean createTickController$queued;

    /**
     * Wraps only the getAvailableItems call made from triggerStockCheck. With require = 0, a
     * missing call site leaves the mixin applied and nothing is coalesced.
     */
    @WrapOperation(
            method = "triggerStockCheck",
            require = 0,
            at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/logistics/packager/PackagerBlockEntity;getAvailableItems()Lcom/simibubi/create/content/logistics/packager/InventorySummary;")
    )
    private InventorySummary createTickController$coalesceStockCheck(PackagerBlockEntity self,
                                                                     Operation<InventorySummary> original) {
        // When coalescing is off, every check takes the original path.
        if (!PackagerStockCoalesce.active()) return original.call(self);

        Level level = self.getLevel();
        // Client levels, level-less packagers and packagers without a target always read directly.
        if (level == null || level.isClientSide() || self.targetInventory == null)
            return original.call(self);
        IItemHandler inv = self.targetInventory.getInventory();
        // Only a versioned wrapper carries the id and version pair compared below, so any other
        // inventory reads directly.
        if (!(inv instanceof VersionedInventoryWrapper viw)) return original.call(self);

        // The identity the current stock stands for: the deferred one while
        // pending, else the one the tracker last recorded.
        boolean pending = createTickController$pending;
        int trackedId;
        int trackedVersion;
        boolean hasSummary;
        if (pending) {
            trackedId = createTickController$pendingId;
            trackedVersion = createTickController$pendingVersion;
            hasSummary = true;
        } else {
            // With nothing pending, the tracker's recorded id and version mark the state the
            // current availableItems was built from.
            VersionedInventoryTrackerAccessor t = (VersionedInventoryTrackerAccessor) (Object) invVersionTracker;
            trackedId = t.createTickController$ignoredId();
            trackedVersion = t.createTickController$ignoredVersion();
            // A null summary stands for no state, so the unchanged-state shortcut below cannot
            // apply.
            hasSummary = availableItems != null;
        }

        // With nothing pending, an unchanged state still goes through the original call. With a
        // deferral pending, only a wait is counted and the old summary is returned.
        if (hasSummary
                && viw.getId() == trackedId
                && viw.getVersion() == trackedVersion) {
            // The same wrapper at the same version as the current stock.
            if (!pending) return original.call(self);
            PackagerStockCoalesce.WAITING.inc();
            return availableItems != null ? availableItems : InventorySummary.EMPTY;
        }

        // Packagers with arrivals queued always read the real stock.
        boolean consumer = PackagerStockCoalesce.arrivalQueueNonEmpty(self, level);

        // All three must hold to defer: no arrivals queued, the wrapper is mid-change, and the
        // target is a vault. Otherwise the stock is read now.
        if (!consumer && PackagerStockCoalesce.insideChangeOf(viw)
                && PackagerStockCoalesce.targetIsVault(self, level)) {
            // The packager stays registered with at most one wrapper. Registration moves when the
            // target wrapper changed and is not added twice for the same one.
            VersionedInventoryWrapper previous = createTickController$coalesceInv;
            if (previous != viw) {
                if (previous != null) ((PackagerStockCoalesce.Watched) previous)
                        .createTickController$removePending(this);
                ((PackagerStockCoalesce.Watched) viw).createTickController$addPending(this);
            }
            createTickController$coalesceInv = viw;
            createTickController$pendingId = viw.getId();
            createTickController$pendingVersion = viw.getVersion();
            // pending is volatile and written after the snapshot fields, so a thread that reads it
            // as true also sees the wrapper, id and version set above.
            createTickController$pending = true;
            // Hand the rebuild to the flush queue; the last summary is
            // returned until then.
            if (!createTickController$queued) {
                // The queued flag keeps a packager from entering the flush queue twice;
                // flushStockCheck clears it.
                createTickController$queued = true;
                PackagerStockCoalesce.enqueue(this);
            }
            PackagerStockCoalesce.DEFERRED.inc();
            // With no earlier summary, callers get InventorySummary.EMPTY, never null.
            return availableItems != null ? availableItems : InventorySummary.EMPTY;
        }
        // The original call reaches getAvailableItems, whose HEAD hook settles the pending
        // deferral before the rebuild.
        if (pending && consumer) PackagerStockCoalesce.BASELINE_LOST.inc();
        return original.call(self);
    }

    /**
     * Settles a deferred read before the stock is read: materializes it while
     * the target still matches or arrivals are queued, otherwise drops it and
     * resets the tracker so the read rebuilds.
     */
    @Inject(method = "getAvailableItems", at = @At("HEAD"))
    private void createTickController$beforeStockRead(CallbackInfoReturnable<InventorySummary> cir) {
        if (!createTickController$pending) return;
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        Level level = self.getLevel();
        IItemHandler inv = self.targetInventory == null
                ? null : self.targetInventory.getInventory();
        // The target is still the captured wrapper at the captured id and version, so the deferred
        // snapshot still describes it.
        boolean createWaits = inv instanceof VersionedInventoryWrapper viw
                && viw == createTickController$coalesceInv
                && viw.getId() == createTickController$pendingId
                && viw.getVersion() == createTickController$pendingVersion;
        // The snapshot is stale and no arrivals need it, so it is discarded unbuilt and the
        // tracker's recorded pair is set to -1.
        if (!createWaits && level != null && !PackagerStockCoalesce.arrivalQueueNonEmpty(self, level)) {
            VersionedInventoryTrackerAccessor t = (VersionedInventoryTrackerAccessor) (Object) invVersionTracker;
            t.createTickController$setIgnoredId(-1);
            t.createTickController$setIgnoredVersion(-1);
            createTickController$clearPending();
            PackagerStockCoalesce.READER_DROPPED.inc();
            return;
        }
        // Reached when the snapshot matches, arrivals are queued, or the level is null. The
        // summary is built before the original getter returns it.
        createTickController$materialize();
        PackagerStockCoalesce.MATERIALIZED_EARLY.inc();
    }

    /** Materializes a deferred read before the stock is saved on the server thread. */
    @Inject(method = "write(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("HEAD"))
    private void createTickController$beforeStockSave(CompoundTag compound,
                                                      HolderLookup.Provider registries,
                                                      boolean clientPacket, CallbackInfo ci) {
        // Client-bound packets and saves off the server thread leave the deferral as it is.
        if (clientPacket || !createTickController$pending) return;
        if (!TickProfiler.onServerThread()) return;
        if (createTickController$deadWrapper()) return;
        try {
            createTickController$materialize();
            PackagerStockCoalesce.MATERIALIZED_EARLY.inc();
        } catch (RuntimeException e) {
            createTickController$clearPending();
            PackagerStockCoalesce.logOnce(e);
        }
    }

    /** Materializes a deferred read before the stock is loaded. */
    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V", at = @At("HEAD"))
    private void createTickController$beforeStockLoad(CompoundTag compound,
                                                      HolderLookup.Provider registries,
                                                      boolean clientPacket, CallbackInfo ci) {
        // Loading settles any deferral first, for client packets too and on any thread.
        if (createTickController$pending) {
            createTickController$materialize();
            PackagerStockCoalesce.MATERIALIZED_EARLY.inc();
        }
    }

    /** Runs a queued deferred stock check. */
    @Override
    public void createTickController$flushStockCheck() {
        // Cleared first, so a later coalesce can queue this packager again even when this flush
        // returns early.
        createTickController$queued = false;
        if (!createTickController$pending) return; // already settled
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        // A removed or level-less packager just drops its deferral.
        if (self.isRemoved() || self.getLevel() == null) {
            createTickController$clearPending();
            return;
        }
        if (createTickController$deadWrapper()) return;
        try {
            createTickController$materialize();
            PackagerStockCoalesce.FLUSHED.inc();
        } catch (RuntimeException e) {
            createTickController$clearPending();
            com.example.createtickcontroller.util.PackagerStockCoalesce.logOnce(e);
        }
    }

    /**
     * Drops the deferred read if the packager's target inventory is no longer
     * the wrapper it was taken from.
     */
    @Unique
    private boolean createTickController$deadWrapper() {
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        IItemHandler current = self.targetInventory == null
                ? null : self.targetInventory.getInventory();
        // This is an identity comparison. Any other object, including null while a wrapper is
        // pending, counts as dead. If both are null, the check passes and materialize clears the
        // state.
        if (current == createTickController$coalesceInv) return false;
        createTickController$clearPending();
        PackagerStockCoalesce.DEAD_WRAPPER.inc();
        return true;
    }

    /**
     * Builds a pending summary only when arrivals are queued or the level is null; otherwise it
     * stays deferred.
     */
    @Override
    public void createTickController$materializeIfConsumer() {
        if (!createTickController$pending) return;
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        Level level = self.getLevel();
        // Materialize when the level is unknown or arrivals are queued.
        if (level == null || com.example.createtickcontroller.util.PackagerStockCoalesce
                .arrivalQueueNonEmpty(self, level)) {
            createTickController$materialize();
            PackagerStockCoalesce.MATERIALIZED_EARLY.inc();
        }
    }

    /**
     * Builds any pending summary unconditionally.
     */
    @Override
    public void createTickController$materializeNow() {
        if (!createTickController$pending) return;
        createTickController$materialize();
        PackagerStockCoalesce.MATERIALIZED_EARLY.inc();
    }

    /**
     * Builds the pending summary only if this packager is in the given level and targets a vault
     * part whose controller is controllerPos. Returns whether it built. This path counts nothing.
     */
    @Override
    public boolean createTickController$rebuildIfFacing(Level level, BlockPos controllerPos) {
        if (!createTickController$pending) return false;
        PackagerBlockEntity self = (PackagerBlockEntity) (Object) this;
        if (self.getLevel() != level || self.isRemoved() || self.targetInventory == null)
            return false;
        BlockFace face = self.targetInventory.getTarget();
        if (face == null) return false;
        if (!(level.getBlockEntity(face.getConnectedPos()) instanceof ItemVaultBlockEntity part))
            return false;
        if (!controllerPos.equals(part.getController())) return false;
        createTickController$materialize();
        return true;
    }

    /**
     * Builds the summary from the pending wrapper and records the pending id
     * and version in the tracker as already seen.
     */
    @Unique
    private void createTickController$materialize() {
        // These fields are read before clearPending, which nulls coalesceInv.
        VersionedInventoryWrapper inv = createTickController$coalesceInv;
        int id = createTickController$pendingId;
        int version = createTickController$pendingVersion;
        if (inv == null) { createTickController$clearPending(); return; }
        InventorySummary summary = new InventorySummary();
        for (int slot = 0; slot < inv.getSlots(); slot++)
            summary.add(inv.getStackInSlot(slot));
        // The slots are read now, but the tracker records the snapshot's id and version. A change
        // made after the deferral therefore still differs at the next check and is rebuilt.
        createTickController$clearPending();

        VersionedInventoryTrackerAccessor t = (VersionedInventoryTrackerAccessor) (Object) invVersionTracker;
        t.createTickController$setIgnoredId(id);
        t.createTickController$setIgnoredVersion(version);
        availableItems = summary;
    }

    /** Clears the pending state and unregisters from the pending wrapper. */
    @Unique
    private void createTickController$clearPending() {
        // pending goes false before the wrapper is unregistered.
        VersionedInventoryWrapper inv = createTickController$coalesceInv;
        createTickController$pending = false;
        createTickController$coalesceInv = null;
        if (inv != null)
            ((PackagerStockCoalesce.Watched) inv).createTickController$removePending(this);
    }

}
