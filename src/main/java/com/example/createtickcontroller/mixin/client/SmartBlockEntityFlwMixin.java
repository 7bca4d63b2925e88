/*
 * Adds per-block-entity GPU-filter state to Create's SmartBlockEntity and exposes it through
 * FlwGpuFiltersHolder. The two render flags report each real change to BeReplay, while the filter
 * visual state, attach tick, signature and data version are plain stored values. Each client data
 * read bumps the data version and, when the state is ATTACHED, forwards the entity to
 * FilterSlotVisual. A full read, initialize and a late behaviour attach each reset a NO_FILTERS
 * state back to NONE.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.FilterSlotVisual;
import com.example.createtickcontroller.client.flw.FlwGpuFiltersHolder;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-BE GPU-filter state — the {@link FlwGpuFiltersHolder} impl.
 */
@Mixin(value = SmartBlockEntity.class, remap = false)
public abstract class SmartBlockEntityFlwMixin implements FlwGpuFiltersHolder {

    /**
     * Volatile, like the other flag and the state, so a read sees the latest write without
     * locking; changed only through its setter, which notifies BeReplay.
     */
    @Unique private volatile boolean createTickController$gpuFilters;
    @Unique private volatile boolean createTickController$gpuHeads;
    /**
     * Holds one of the FlwGpuFiltersHolder state constants; starts at the int default 0, is
     * written by its setter and is moved from NO_FILTERS to NONE by behavioursChanged.
     */
    @Unique private volatile int createTickController$filterVisualState;
    /**
     * Starts at Long.MIN_VALUE until the setter stores a game time.
     */
    @Unique private long createTickController$filterAttachTick = Long.MIN_VALUE;

    /** Bumped whenever client data is read. */
    @Unique private volatile int createTickController$dataVersion;

    /**
     * Not volatile, unlike the flags; stored and returned exactly as given, the mixin never
     * derives it.
     */
    @Unique private int createTickController$filterSignature;

    @Inject(method = "readClient(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V",
            at = @At("TAIL"), require = 0)
    private void createTickController$onClientData(final CompoundTag tag,
                                                   final HolderLookup.Provider registries,
                                                   final CallbackInfo ci) {
        // Incremented before forwarding, so FilterSlotVisual already sees the new value through
        // dataVersion(); the int wraps on overflow, so only equality with an earlier value is
        // meaningful.
        createTickController$dataVersion++;
        // Only BEs in filter visual state ATTACHED forward the new client data.
        if (createTickController$filterVisualState == FlwGpuFiltersHolder.ATTACHED) {
            // The cast through Object is needed because the mixin class is not declared as a
            // SmartBlockEntity; this is passed a second time as the holder.
            FilterSlotVisual.onClientData((SmartBlockEntity) (Object) this, this);
        }
    }

    @Inject(method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"), require = 0)
    private void createTickController$behavioursChangedRead(final CompoundTag tag,
                                                            final HolderLookup.Provider registries,
                                                            final boolean clientPacket,
                                                            final CallbackInfo ci) {
        // The clientPacket argument is not checked, so both full and client-packet reads trigger
        // the reset.
        createTickController$behavioursChanged();
    }

    @Inject(method = "initialize()V", at = @At("TAIL"), require = 0)
    private void createTickController$behavioursChangedInit(final CallbackInfo ci) {
        // Same reset once initialize has finished.
        createTickController$behavioursChanged();
    }

    @Inject(
        method = "attachBehaviourLate(Lcom/simibubi/create/foundation/blockEntity/behaviour/BlockEntityBehaviour;)V",
        at = @At("TAIL"),
        require = 0
    )
    private void createTickController$behavioursChangedLate(final BlockEntityBehaviour behaviour,
                                                            final CallbackInfo ci) {
        // The attached behaviour itself is not inspected; any late attach triggers the reset.
        createTickController$behavioursChanged();
    }

    /** Behaviours may have changed: filter visual state NO_FILTERS is reset to NONE. */
    @Unique
    private void createTickController$behavioursChanged() {
        // Only NO_FILTERS is reset; every other state is left as it is.
        if (createTickController$filterVisualState == FlwGpuFiltersHolder.NO_FILTERS) {
            // Example: an entity at NO_FILTERS that gets a late behaviour goes back to NONE, while
            // one at ATTACHED stays ATTACHED.
            createTickController$filterVisualState = FlwGpuFiltersHolder.NONE;
        }
    }

    @Override public boolean createTickController$gpuFilters() { return createTickController$gpuFilters; }

    @Override
    public void createTickController$setGpuFilters(final boolean gpuFilters) {
        // Compares before writing so BeReplay is called only on an actual change; setting true
        // twice notifies once.
        if (createTickController$gpuFilters != gpuFilters) {
            createTickController$gpuFilters = gpuFilters;
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }

    @Override public boolean createTickController$gpuHeads() { return createTickController$gpuHeads; }

    @Override
    public void createTickController$setGpuHeads(final boolean gpuHeads) {
        // Same change-only notification as for the filter flag.
        if (createTickController$gpuHeads != gpuHeads) {
            createTickController$gpuHeads = gpuHeads;
            BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
        }
    }

    /**
     * Plain get/set pairs with no side effects; unlike the two flags, changing these never
     * notifies BeReplay.
     */
    @Override public int createTickController$filterVisualState() { return createTickController$filterVisualState; }
    @Override public void createTickController$setFilterVisualState(final int state) { createTickController$filterVisualState = state; }
    @Override public long createTickController$filterAttachTick() { return createTickController$filterAttachTick; }
    @Override public void createTickController$setFilterAttachTick(final long gameTime) { createTickController$filterAttachTick = gameTime; }
    @Override public int createTickController$dataVersion() { return createTickController$dataVersion; }
    @Override public int createTickController$filterSignature() { return createTickController$filterSignature; }
    @Override public void createTickController$setFilterSignature(final int signature) { createTickController$filterSignature = signature; }
}
