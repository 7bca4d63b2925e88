package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.SparkBackgroundOff;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * spark background sampler: while {@link SparkBackgroundOff} is active, these
 * CANCEL spark's {@code initialise()} and {@code restartBackgroundSampler()}
 * (the latter then reports {@code false}). spark is optional; the target is
 * {@code @Pseudo}, so without spark nothing is applied.
 */
@Pseudo
@Mixin(targets = "me.lucko.spark.common.sampler.BackgroundSamplerManager", remap = false)
public abstract class LowsSparkBackgroundMixin {

    /**
     * Applied only when spark is present, and spark's names are not remapped.
     */
    @Inject(method = "initialise()V",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void ctc$lowsNoBackground(CallbackInfo ci) {
        if (SparkBackgroundOff.active()) {
            // The tag records which entry point was blocked, "start" here and "restart" below.
            SparkBackgroundOff.blockedOnce("start");
            ci.cancel();
        }
    }

    @Inject(method = "restartBackgroundSampler()Z",
            at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void ctc$lowsNoRestart(CallbackInfoReturnable<Boolean> cir) {
        if (SparkBackgroundOff.active()) {
            SparkBackgroundOff.blockedOnce("restart");
            // Setting the return value cancels the restart, and callers see false.
            cir.setReturnValue(false);
        }
    }
}
