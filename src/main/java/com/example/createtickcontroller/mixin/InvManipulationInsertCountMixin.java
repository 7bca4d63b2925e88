package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.mixindiag.CapManipulationSimulateAccessor;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.util.BlockDiag;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.foundation.blockEntity.behaviour.inventory.InvManipulationBehaviour;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Counts, per profiler epoch, how many real (non-simulated) inserts this behaviour made and how
 * many of them were refused. The counters reset lazily at the first insert of a new epoch.
 */
@Mixin(value = InvManipulationBehaviour.class, remap = false)
public abstract class InvManipulationInsertCountMixin implements BlockDiag.InsertCounts {

	@Unique private int createTickController$insEpoch;
	@Unique private int createTickController$insAttempts;
	@Unique private int createTickController$insRefused;

	/**
	 * @reason counts real (non-simulated) insert passes and how many were refused (full
	 *         remainder) per epoch, then forwards unchanged
	 */
	@WrapMethod(method = "insert", require = 0)
	private ItemStack createTickController$countInsert(final ItemStack stack, final Operation<ItemStack> original) {
		// While the profiler is off nothing is counted and the simulate flag is not read.
		if (!TickProfiler.isActive())
			return original.call(stack);
		if (!(this instanceof CapManipulationSimulateAccessor acc))
			return original.call(stack);
		// Read before the original runs, so the flag describes this insert.
		boolean simulated = acc.createTickController$simulateNext();
		int before = stack == null ? 0 : stack.getCount();
		ItemStack remainder = original.call(stack);
		// Simulated and empty inserts are not counted.
		if (!simulated && before > 0) {
			int ep = TickProfiler.epoch;
			// The reset is lazy, so counts from an older epoch stay readable until this behaviour
			// inserts again. Readers should compare insertEpoch with the current epoch.
			if (this.createTickController$insEpoch != ep) {
				this.createTickController$insEpoch = ep;
				this.createTickController$insAttempts = 0;
				this.createTickController$insRefused = 0;
			}
			this.createTickController$insAttempts++;
			// 64 in and 10 back is an attempt only. 64 in and 64 back is also refused.
			if (remainder != null && remainder.getCount() >= before) // nothing was inserted
				this.createTickController$insRefused++;
		}
		return remainder;
	}

	@Override
	public int createTickController$insertEpoch() {
		return this.createTickController$insEpoch;
	}

	@Override
	public int createTickController$insertAttempts() {
		return this.createTickController$insAttempts;
	}

	@Override
	public int createTickController$insertRefused() {
		return this.createTickController$insRefused;
	}
}
