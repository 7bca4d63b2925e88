package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.CoasterCartSyncDedupe;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Marks the quiet path for {@code CoasterCartTrainLinkConstraint.onCartRemoved}
 * when called from {@code CoasterCartTrackSnap.onPrePhysicsTick}: the call runs
 * inside a {@link CoasterCartSyncDedupe} context for the sub-level, which
 * {@code CoasterCartLinkSyncMixin} consults. Gated by {@code coasterCartSyncDedupe}.
 *
 * <p>{@code require=0}: a signature change skips the injection.</p>
 */
@Mixin(targets = "dev.silvergold.simulatedcoasters.track.cart.CoasterCartTrackSnap", remap = false)
public abstract class CoasterCartSyncSnapMixin {

    @WrapOperation(
            method = "onPrePhysicsTick",
            at = @At(value = "INVOKE",
                    target = "Ldev/silvergold/simulatedcoasters/track/cart/CoasterCartTrainLinkConstraint;"
                            + "onCartRemoved(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V"),
            require = 0)
    private static void createTickController$markQuietPath(
            ServerSubLevel sub,
            Operation<Void> original) {
        // The original call always runs; the previous context is restored afterwards.
        if (sub == null || !TickControllerConfig.coasterCartSyncDedupe) {
            // Without a sub-level, or with dedupe off, no context is entered for this call.
            original.call(sub);
            return;
        }
        // Entering happens before the try block, so exit runs only for a context that was actually
        // entered. Nested calls each restore the context they found.
        CoasterCartSyncDedupe.Context ctx =
                CoasterCartSyncDedupe.enter(sub.getUniqueId(), sub.getPlot());
        try {
            original.call(sub);
        } finally {
            // The finally block makes sure exit runs even when onCartRemoved throws, so the
            // context does not stay active for later calls.
            CoasterCartSyncDedupe.exit(ctx);
        }
    }
}
