package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.util.DupeFixWalk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces {@code CreateDupeFix.isShipDisassembly} with
 * {@link DupeFixWalk#walk()} when {@code dupeFixFastStackWalk} is on.
 *
 * <p>Inside a deferring {@code canSurvive} call (frame state 1) the walk is
 * skipped: the state is set to 2 and {@code false} is returned, leaving the
 * walk to {@code DupeFixCanSurviveDeferMixin}.</p>
 *
 * <p>{@code require=0}: if the signature or owner changes, the hook is skipped.</p>
 */
@Mixin(targets = "avionics.create_dupe_fix.CreateDupeFix", remap = false)
public abstract class DupeFixStackWalkMixin {

    @Inject(method = "isShipDisassembly", at = @At("HEAD"), cancellable = true,
            require = 0)
    private static void createTickController$walkInstead(CallbackInfoReturnable<Boolean> cir) {
        // With the flag off, the frame state is left untouched. An enclosing canSurvive then still
        // sees state 1 and keeps its own result.
        if (!TickControllerConfig.dupeFixFastStackWalk) return;
        DupeFixWalk.Frame f = DupeFixWalk.frame();
        // Only the first isShipDisassembly call inside a deferring canSurvive defers. Once the
        // state is 2, later calls in the same canSurvive walk directly.
        if (f.state == 1) {
            // Defer the walk to the enclosing canSurvive wrapper.
            f.state = 2;
            cir.setReturnValue(false);
            return;
        }
        // Outside a deferral, the walk's answer replaces the original method completely.
        cir.setReturnValue(DupeFixWalk.walk());
    }
}
