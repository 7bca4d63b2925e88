package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.LogisticsProbe;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Aligns server-side panel requests to a shared tick: when the request timer would fire, the
 * request is held back until the game time is a multiple of the configured granularity. After
 * the timer is reset, it is shortened by (granularity - 1) ticks so the waiting does not stretch
 * the panel's cadence. At granularity 1 (or with inventory summary stack copying disabled)
 * nothing is touched.
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class FactoryPanelRequestAlignMixin {

	@Shadow private int timer;

	@Unique
	private static int createTickController$alignTicks() {
		// With stack copying off this returns 1, which turns both injections below into no-ops.
		return TickControllerConfig.inventorySummaryStackCopy
			? TickControllerConfig.factoryPanelRequestAlign : 1;
	}

	/**
	 * Runs just before resetTimer. Cancelling leaves the timer unreset, so the request is retried
	 * on the next tick.
	 */
	@Inject(
		method = "tickRequests",
		cancellable = true,
		at = @At(
			value = "INVOKE",
			target = "Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;resetTimer()V"))
	private void createTickController$waitForSharedTick(final CallbackInfo ci) {
		int n = createTickController$alignTicks();
		if (n <= 1)
			return;
		Level level = ((FactoryPanelBehaviour) (Object) this).getWorld();
		if (level == null || level.isClientSide())
			return;
		// With n = 4, a request due at game time 5 waits until 8, which is at most n - 1 extra
		// ticks.
		if (level.getGameTime() % n == 0L)
			return;
		if (LogisticsProbe.on)
			LogisticsProbe.panelCancelled();
		ci.cancel();
	}

	@Inject(method = "tickRequests", at = @At(
		value = "INVOKE",
		shift = At.Shift.AFTER,
		target = "Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;resetTimer()V"))
	private void createTickController$keepCadence(final CallbackInfo ci) {
		int n = createTickController$alignTicks();
		if (n <= 1)
			return;
		Level level = ((FactoryPanelBehaviour) (Object) this).getWorld();
		if (level == null || level.isClientSide())
			return;
		// Takes off the up to n - 1 ticks a request may wait for alignment. With n = 4 this
		// subtracts 3, and the clamp keeps the timer from going below 0.
		this.timer = Math.max(0, this.timer - (n - 1));
	}
}
