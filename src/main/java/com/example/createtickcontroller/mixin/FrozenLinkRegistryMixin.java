/*
 * Ties each link behaviour to at most one FrozenLinkGuard entry by storing the frequency that
 * register returned and passing it back on unregister. Client-side or non-global links are never
 * registered, so their stored frequency stays null and unload and destroy do nothing for them.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.FrozenLinkGuard;
import com.simibubi.create.content.logistics.packagerLink.LogisticallyLinkedBehaviour;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the frozen-link registry in sync with the lifecycle of global, server-side links:
 * registered after initialize (re-registering if already registered), unregistered on unload
 * and destroy under the frequency recorded at registration.
 */
@Mixin(value = LogisticallyLinkedBehaviour.class, remap = false)
public abstract class FrozenLinkRegistryMixin {

	@Shadow private boolean global;

	/**
	 * Frequency returned by register; null means this behaviour currently has no registry entry.
	 */
	@Unique private UUID createTickController$frozenRegFreq;

	@Inject(method = "initialize", at = @At("TAIL"))
	private void createTickController$registerLink(final CallbackInfo ci) {
		LogisticallyLinkedBehaviour self = (LogisticallyLinkedBehaviour) (Object) this;
		if (!this.global || self.getWorld() == null || self.getWorld().isClientSide())
			return;
		// A repeated initialize first removes the entry under the old frequency, so a changed
		// frequency does not leave a stale entry behind.
		if (this.createTickController$frozenRegFreq != null)
			FrozenLinkGuard.unregister(self, this.createTickController$frozenRegFreq);
		this.createTickController$frozenRegFreq = FrozenLinkGuard.register(self);
	}

	@Inject(method = "unload", at = @At("HEAD"))
	private void createTickController$unregisterOnUnload(final CallbackInfo ci) {
		this.createTickController$unregister();
	}

	@Inject(method = "destroy", at = @At("HEAD"))
	private void createTickController$unregisterOnDestroy(final CallbackInfo ci) {
		this.createTickController$unregister();
	}

	@Unique
	private void createTickController$unregister() {
		// The null check makes a second call, for example destroy after unload, a no-op.
		if (this.createTickController$frozenRegFreq == null)
			return;
		FrozenLinkGuard.unregister((LogisticallyLinkedBehaviour) (Object) this,
			this.createTickController$frozenRegFreq);
		// Cleared so a later initialize registers afresh and a later unload does not unregister
		// twice.
		this.createTickController$frozenRegFreq = null;
	}
}
