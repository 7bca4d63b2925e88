/*
 * Cancels Simulated Coasters' preview-outline clearing at its start when the thirdPartyTickFixes
 * option is on and CoastersOutlineCheck reports nothing to clear; otherwise the method runs as
 * usual.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.CoastersOutlineCheck;
import com.example.createtickcontroller.config.TickControllerClientConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Simulated Coasters' {@code clearCoasterTrackPlacementPreviewOutlines} when
 * third-party tick fixes are enabled and there is nothing to clear.
 */
@Pseudo
@Mixin(targets = "dev.silvergold.simulatedcoasters.track.CoasterTrackPlacement", remap = false)
public abstract class CoastersPreviewClearMixin {
    /**
     * Pseudo with require = 0 lets the mod load without Simulated Coasters or without this method;
     * the hook is then simply not applied.
     */
    @Inject(method = "clearCoasterTrackPlacementPreviewOutlines", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$skipEmptyClear(CallbackInfo ci) {
        if (TickControllerClientConfig.thirdPartyTickFixes && CoastersOutlineCheck.nothingToClear())
            ci.cancel();
    }
}
