package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FpsMiscSwitches;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips a flap visual's update when its argument is bit-equal to the one last applied.
 *
 * <p>Annotated {@code @Pseudo} + {@code require = 0} so the mixin no-ops when the target is absent; behind
 * {@link FpsMiscSwitches#flwFlapUpdateSkip}.
 */
@Pseudo
@Mixin(targets = "com.simibubi.create.content.logistics.FlapStuffs$Visual", remap = false)
public abstract class FlapVisualUpdateSkipMixin {

    @Unique private boolean createTickController$applied;
    @Unique private int createTickController$lastBits;

    @Inject(
            method = "update(F)V",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private void createTickController$skipUnchanged(float pt, CallbackInfo ci) {
        // Raw bits compare exactly, so 0.0f and -0.0f count as different, and a NaN matches only
        // the identical bit pattern.
        int bits = Float.floatToRawIntBits(pt);
        // The first call always runs because applied starts false. With the switch off nothing is
        // skipped, but lastBits keeps tracking.
        if (createTickController$applied && bits == createTickController$lastBits
                && FpsMiscSwitches.flwFlapUpdateSkip) {
            ci.cancel();
            return;
        }
        // Recorded only when the update goes ahead, so lastBits always holds the argument last
        // applied.
        createTickController$applied = true;
        createTickController$lastBits = bits;
    }
}
