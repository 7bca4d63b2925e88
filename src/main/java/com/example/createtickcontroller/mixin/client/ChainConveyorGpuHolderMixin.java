/*
 * Stores the GPU chain visual on each Chain Conveyor block entity behind the ChainGpuHolder
 * interface. It reports to BeReplay only when the entity gains its first visual or loses its last
 * one.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.ChainGpuHolder;
import com.example.createtickcontroller.client.flw.ChainGpuVisual;
import com.example.createtickcontroller.client.replay.BeReplay;
import com.simibubi.create.content.kinetics.chainConveyor.ChainConveyorBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the GPU chain visual of a Chain Conveyor block entity and tells
 * {@link BeReplay} whenever a visual is attached or removed.
 */
@Mixin(value = ChainConveyorBlockEntity.class, remap = false)
public abstract class ChainConveyorGpuHolderMixin implements ChainGpuHolder {
	/**
	 * Volatile, so a write is seen by later reads on other threads; null means no visual is
	 * attached.
	 */
	@Unique
	private volatile ChainGpuVisual createTickController$gpuChains;

	@Override
	@Nullable
	public ChainGpuVisual createTickController$gpuChains() {
		return createTickController$gpuChains;
	}

	@Override
	public void createTickController$setGpuChains(@Nullable ChainGpuVisual visual) {
		boolean was = createTickController$gpuChains != null;
		createTickController$gpuChains = visual;
		// Example: null to V reports, V to W does not, and W to null reports again.
		if (was != (visual != null))
			BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
	}
}
