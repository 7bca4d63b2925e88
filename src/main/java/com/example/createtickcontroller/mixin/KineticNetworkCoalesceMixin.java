/*
 * Intercepts the head of KineticNetwork's stress and capacity recalculations. With coalescing on
 * and no flush running, the network is recorded as dirty and the original method is cancelled, so
 * repeated calls within a tick collapse into one real update per network.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.kinetics.KineticStressCoalescer;
import com.simibubi.create.content.kinetics.KineticNetwork;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While {@code kinetics.coalesceUpdates} is on, a network's stress and capacity updates are only
 * marked here and run once per network by {@link KineticStressCoalescer#flush()} at the end of
 * the server tick. The flush's own calls go through.
 */
@Mixin(value = KineticNetwork.class, remap = false)
public abstract class KineticNetworkCoalesceMixin {

    @Inject(method = "updateStress", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$deferStress(CallbackInfo ci) {
        // The isFlushing test lets the flush's own call run for real. Without it, the flush would
        // only re-mark the network and the update would never happen.
        if (KineticStressCoalescer.isEnabled() && !KineticStressCoalescer.isFlushing()) {
            KineticStressCoalescer.markStressDirty((KineticNetwork) (Object) this);
            // Cancelling at HEAD skips the whole recalculation, so the network's stress values
            // stay as they were until the flush.
            ci.cancel();
        }
    }

    @Inject(method = "updateCapacity", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$deferCapacity(CallbackInfo ci) {
        if (KineticStressCoalescer.isEnabled() && !KineticStressCoalescer.isFlushing()) {
            // Capacity is marked through its own call, separately from stress.
            KineticStressCoalescer.markCapacityDirty((KineticNetwork) (Object) this);
            ci.cancel();
        }
    }
}
