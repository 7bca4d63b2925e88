package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.example.createtickcontroller.util.SophisticatedScanKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bumps the Sophisticated scan epoch and the parent's scan key when the compression
 * inventory part recalculates its stacks or initializes.
 */
@Pseudo
@Mixin(
    targets = "net.p3pp3rf1y.sophisticatedstorage.upgrades.compression.CompressionInventoryPart",
    remap = false)
public abstract class SophisticatedCompressionVersionMixin {

    @Inject(method = {"calculateStacks(Z)V", "onInit()V"},
            at = {@At("HEAD"), @At("RETURN")}, require = 0)
    private void createTickController$recalculated(CallbackInfo ci) {
        PackagerScanEpoch.bumpSophisticated();
        // The parent's own key moves as well as the global epoch.
        SophisticatedScanKey.bumpParent(this);
    }
}
