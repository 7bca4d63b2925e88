/*
 * Suppresses repeated idle server ticks of a factory panel: preTick either cancels a tick while a
 * skip counter runs down or records a snapshot of the panel's reported counts and flags, and
 * postTick compares that snapshot with the state the tick left behind to grow or clear a streak
 * that sets the next skip length. The two hooks share the snapshot fields and the snapshotValid
 * flag, so postTick acts only on ticks whose head took a snapshot. Lifecycle and redstone hooks
 * clear streak and skip so new input is processed on the next tick.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server-side factory panel backoff. When a tick found nothing to do (satisfied / promise met /
 * waiting for the network / redstone powered / no targets on a non-restocker panel) AND the
 * reported storage, promise and unloaded-link counts and the state flags did not change during
 * the tick, the panel skips the next 2^streak ticks (streak capped at 10, skip capped by
 * the configured maximum). Any change resets the streak; redstone input checks, timer resets,
 * enable and disable reset the backoff entirely.
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class FactoryPanelBackoffMixin {

	/**
	 * Count of consecutive ticks that were both stable and blocked, held between 0 and 10; it sets
	 * the exponent of the next skip length.
	 */
	@Unique private int createTickController$failStreak = 0;
	/**
	 * Ticks still to cancel; decremented once per cancelled tick until it reaches 0.
	 */
	@Unique private int createTickController$skipTicks = 0;

	/**
	 * Panel-reported counts read as they stand before and after the tick to detect change.
	 */
	@Shadow private int lastReportedUnloadedLinks;
	@Shadow private int lastReportedLevelInStorage;
	@Shadow private int lastReportedPromises;

	/**
	 * True only between a head that took a snapshot and the matching tail; it stops a tail from
	 * comparing against stale values after an early return.
	 */
	@Unique private boolean createTickController$snapshotValid = false;
	@Unique private int createTickController$preStorage;
	@Unique private int createTickController$prePromises;
	@Unique private int createTickController$preUnloaded;
	@Unique private boolean createTickController$preSatisfied;
	@Unique private boolean createTickController$prePromSat;
	@Unique private boolean createTickController$preWait;
	@Unique private boolean createTickController$preRedstone;

	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void createTickController$preTick(final CallbackInfo ci) {
		// Cleared first so the client-side, no-world and disabled paths leave no snapshot for the
		// tail to use.
		this.createTickController$snapshotValid = false;
		FactoryPanelBehaviour self = (FactoryPanelBehaviour) (Object) this;
		Level level = self.getWorld();
		if (level == null || level.isClientSide())
			return;
		if (!TickControllerConfig.factoryPanelBackoff) {
			// Turning the option off clears any backoff, so turning it back on starts from a
			// streak of 0.
			this.createTickController$reset();
			return;
		}
		if (this.createTickController$skipTicks > 0) {
			this.createTickController$skipTicks--;
			// keep the restocker's promise queue ticking while the panel tick is skipped
			if (((FactoryPanelBlockEntity) self.blockEntity).restocker)
				self.restockerPromises.tick();
			// A cancelled tick never reaches TAIL, so the streak is kept unchanged across the
			// skipped ticks.
			ci.cancel();
			return;
		}
		this.createTickController$preStorage = this.lastReportedLevelInStorage;
		this.createTickController$prePromises = this.lastReportedPromises;
		this.createTickController$preUnloaded = this.lastReportedUnloadedLinks;
		this.createTickController$preSatisfied = self.satisfied;
		this.createTickController$prePromSat = self.promisedSatisfied;
		this.createTickController$preWait = self.waitingForNetwork;
		this.createTickController$preRedstone = self.redstonePowered;
		this.createTickController$snapshotValid = true;
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void createTickController$postTick(final CallbackInfo ci) {
		if (!this.createTickController$snapshotValid)
			return;
		this.createTickController$snapshotValid = false;
		FactoryPanelBehaviour self = (FactoryPanelBehaviour) (Object) this;

		// Any difference between the snapshot and the post-tick state counts as progress.
		boolean stable = this.lastReportedLevelInStorage == this.createTickController$preStorage
			&& this.lastReportedPromises == this.createTickController$prePromises
			&& this.lastReportedUnloadedLinks == this.createTickController$preUnloaded
			&& self.satisfied == this.createTickController$preSatisfied
			&& self.promisedSatisfied == this.createTickController$prePromSat
			&& self.waitingForNetwork == this.createTickController$preWait
			&& self.redstonePowered == this.createTickController$preRedstone;
		// && binds tighter than ||, so the last term means no targets on a panel that is not a
		// restocker.
		boolean blocked = self.satisfied
			|| self.promisedSatisfied
			|| self.waitingForNetwork
			|| self.redstonePowered
			|| self.targetedBy.isEmpty() && !((FactoryPanelBlockEntity) self.blockEntity).restocker;
		// The streak resets here, while skipTicks is already 0 because this tick was not skipped.
		if (!stable || !blocked) {
			this.createTickController$failStreak = 0;
			return;
		}
		// Streak 1 gives a 2-tick skip, streak 3 gives 8, and at the cap of 10 the interval is
		// 1024; with a configured maximum of 200 the skip becomes 200.
		this.createTickController$failStreak = Math.min(this.createTickController$failStreak + 1, 10);
		// The shift is done in long, and the min keeps the result at or below 1024, so the int
		// cast cannot overflow.
		long interval = 1L << this.createTickController$failStreak;
		this.createTickController$skipTicks = (int) Math.min(interval, TickControllerConfig.factoryPanelBackoffMaxTicks);
	}

	/**
	 * Resets after every redstone check, whether or not the input actually changed.
	 */
	@Inject(method = "checkForRedstoneInput", at = @At("TAIL"))
	private void createTickController$onRedstoneEdge(final CallbackInfo ci) {
		this.createTickController$reset();
	}

	@Inject(method = "resetTimer", at = @At("HEAD"))
	private void createTickController$onResetTimer(final CallbackInfo ci) {
		this.createTickController$reset();
	}

	@Inject(method = "resetTimerSlightly", at = @At("HEAD"))
	private void createTickController$onResetTimerSlightly(final CallbackInfo ci) {
		this.createTickController$reset();
	}

	@Inject(method = "enable", at = @At("HEAD"))
	private void createTickController$onEnable(final CallbackInfo ci) {
		this.createTickController$reset();
	}

	@Inject(method = "disable", at = @At("HEAD"))
	private void createTickController$onDisable(final CallbackInfo ci) {
		this.createTickController$reset();
	}

	@Unique
	private void createTickController$reset() {
		// The snapshot fields are left alone; they are rewritten at the next head.
		this.createTickController$skipTicks = 0;
		this.createTickController$failStreak = 0;
	}
}
