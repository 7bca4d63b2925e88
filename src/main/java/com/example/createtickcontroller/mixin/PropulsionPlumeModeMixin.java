package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes {@code PropulsionConfig.useShaderPlumes()} return false while the
 * propulsion client config is not loaded.
 *
 * <p>{@code require = 0}: the propulsion config class only exists with
 * propulsion installed.
 */
@Pseudo
@Mixin(targets = "dev.propulsionteam.propulsionsimulated.PropulsionConfig", remap = false)
public abstract class PropulsionPlumeModeMixin {
    @Shadow
    @Final
    public static ModConfigSpec CLIENT_SPEC;

    /**
     * Active only with propulsionThrusterFixes on. A null CLIENT_SPEC falls through to the
     * original method.
     */
    @Inject(method = "useShaderPlumes()Z", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$noClientConfig(CallbackInfoReturnable<Boolean> cir) {
        if (!TickControllerConfig.propulsionThrusterFixes) return;
        // Without a loaded client config, report shader plumes as off.
        ModConfigSpec spec = CLIENT_SPEC;
        // Setting the return value at HEAD cancels the call, so the original body never runs while
        // the spec is unloaded.
        if (spec != null && !spec.isLoaded()) cir.setReturnValue(false);
    }
}
