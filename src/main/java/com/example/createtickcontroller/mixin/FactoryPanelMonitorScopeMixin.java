package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.util.PackagerScanEpoch;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Raises the PackagerScanEpoch monitor depth for the duration of getLevelInStorage calls made by
 * restocker panels, so code reached from inside such a call can tell it runs within a
 * restocker's storage query.
 */
@Mixin(value = FactoryPanelBehaviour.class, remap = false)
public abstract class FactoryPanelMonitorScopeMixin {

	/**
	 * require = 0 lets the game load even if getLevelInStorage cannot be found.
	 */
	@WrapMethod(method = "getLevelInStorage", require = 0)
	private int createTickController$monitorScope(Operation<Integer> original) {
		Object self = this;
		// only restocker panels are scoped
		if (!(self instanceof FactoryPanelBehaviour b) || !(b.blockEntity instanceof FactoryPanelBlockEntity be) || !be.restocker)
			return original.call();
		// The counter is a one-element array, so the increment is visible to code reached from
		// original.call().
		int[] d = PackagerScanEpoch.monitorDepth();
		d[0]++;
		// The finally block restores the depth even when the call throws, so an exception never
		// leaves it raised.
		try {
			return original.call();
		} finally {
			d[0]--;
		}
	}
}
