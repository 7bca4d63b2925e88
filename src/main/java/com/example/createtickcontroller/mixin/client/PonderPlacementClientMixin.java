package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.PonderPlacementHelperCache;
import com.example.createtickcontroller.config.TickControllerClientConfig;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips catnip's {@code PlacementClient.checkHelpers()} entirely whenever
 * {@link PonderPlacementHelperCache} reports that no placement helper is possible for the
 * local player's held items.
 */
@Mixin(targets = "net.createmod.catnip.placement.PlacementClient", remap = false)
public abstract class PonderPlacementClientMixin {


	/**
	 * Cancelling at HEAD skips all of checkHelpers. With require = 0, a missing target method
	 * leaves the call unchanged.
	 */
	@Inject(method = "checkHelpers", at = @At("HEAD"), cancellable = true, require = 0)
	private static void createTickController$skipWithoutHelper(CallbackInfo ci) {
		// The config is checked first, so the helper cache is not consulted while fixes are off.
		if (!TickControllerClientConfig.thirdPartyTickFixes) return;
		if (PonderPlacementHelperCache.noHelperForHeldItems()) {
			ci.cancel();
		}
	}


}
