package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.example.createtickcontroller.util.SophisticatedScanKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sophisticated Core: when {@code InventoryPartitioner} adds or removes an
 * inventory part, bump the process-wide Sophisticated scan epoch and the
 * parent's epoch in {@code SophisticatedScanKey}, so cached scans are
 * re-read instead of served stale.
 *
 * <p>{@code require = 0}: a missing target skips the bumps rather than
 * aborting init.</p>
 */
@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedcore.inventory.InventoryPartitioner", remap = false)
public abstract class SophisticatedPartitionVersionMixin {

    /**
     * Both HEAD and RETURN bump, so each call bumps twice. A scan that records the epoch partway
     * through the change still sees it move again once the change completes.
     */
    @Inject(method = { "addInventoryPart", "removeInventoryPart(I)V" },
            at = { @At("HEAD"), @At("RETURN") }, require = 0)
    private void createTickController$partsChanged(CallbackInfo ci) {
        PackagerScanEpoch.bumpSophisticated();
        // Passes the partitioner itself. The bump above affects every Sophisticated scan; this one
        // affects only the scans keyed to this partitioner's parent.
        SophisticatedScanKey.bumpParent(this);
    }
}
