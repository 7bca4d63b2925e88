/*
 * Makes the unloaded-link count reported by the logistics manager also include links that
 * FrozenLinkGuard counts as frozen on the same network.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.FrozenLinkGuard;
import com.simibubi.create.content.logistics.packagerLink.GlobalLogisticsManager;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GlobalLogisticsManager.class, remap = false)
public abstract class FrozenLinkCountMixin {

	/** Adds the links FrozenLinkGuard reports as frozen on this network to the unloaded link count. */
	@Inject(method = "getUnloadedLinkCount", at = @At("RETURN"), cancellable = true)
	private void createTickController$addFrozenLinks(UUID networkId, CallbackInfoReturnable<Integer> cir) {
		int frozen = FrozenLinkGuard.frozenCount(networkId);
		// A zero or negative count leaves the original return value untouched.
		if (frozen > 0)
			cir.setReturnValue(cir.getReturnValueI() + frozen);
	}
}
