package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.CtcVersioned;
import com.example.createtickcontroller.util.PackagerScanEpoch;

import java.util.concurrent.atomic.AtomicLong;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-controller topology generation for Sophisticated storage controllers.
 *
 * <p>Every topology-mutating method below bumps a per-instance generation,
 * exposed through {@link CtcVersioned}, and the process-wide
 * {@link PackagerScanEpoch} Sophisticated generation.</p>
 *
 * <p>{@code require = 0}: a target that does not match is skipped rather
 * than aborting mixin init.</p>
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.controller.ControllerBlockEntityBase", remap = false)
public abstract class SophisticatedTopologyVersionMixin implements CtcVersioned {

    /**
     * Java runs field initialisers after the superclass constructor. A version read or bump made
     * during that constructor sees null, hence the null checks below.
     */
    @Unique private final AtomicLong createTickController$topo = new AtomicLong();

    // The field may still be unset if called during construction.
    @Override public long createTickController$version() {
        final var v = createTickController$topo;
        // Before initialisation this reports 0, the same value a fresh counter reports.
        return v == null ? 0L : v.get();
    }

    @Override public void createTickController$bump() {
        final var t = createTickController$topo;
        // The global epoch is bumped even when the per-instance counter does not exist yet.
        if (t != null) t.incrementAndGet();
        PackagerScanEpoch.bumpSophisticated();
    }

    /**
     * HEAD and RETURN both bump, so a version read during a mutation changes again when the
     * mutation ends. Nested calls among these methods bump once on every entry and once on every
     * exit.
     */
    @Inject(method = { "addStorage(Lnet/minecraft/core/BlockPos;)V",
            "removeStorage(Lnet/minecraft/core/BlockPos;)V",
            "changeSlots(Lnet/minecraft/core/BlockPos;IZ)V",
            "clearCachedHandler(Lnet/minecraft/core/BlockPos;)V",
            "clearCachedHandlers()V",
            "handleInvalidSlotAccess(IILjava/lang/String;)V",
            "refreshConnectedStoragesAfterRepeatedInvalidSlots()V",
            "addStorageData(Lnet/minecraft/core/BlockPos;)V",
            "removeStorageInventoryData(Lnet/minecraft/core/BlockPos;)V",
            "updateBaseIndexesAndTotalSlots(Lnet/minecraft/core/BlockPos;I)V",
            "clearControllerStateForRefresh()V",
            "removeBaseIndexAt(I)V",
            "setupStoragePositionIndexes()V",
            "detachFromStoragesAndUnlinkBlocks()V",
            "loadAdditional(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;)V" },
            at = { @At("HEAD"), @At("RETURN") }, require = 0)
    private void createTickController$topologyChanged(CallbackInfo ci) {
        createTickController$bump();
    }
}
