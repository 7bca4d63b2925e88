/*
 * Keeps the GPU cogwheel-chain visual on each Cogwheel Chain block entity behind the
 * CogChainGpuHolder interface. It tells BeReplay only when the entity goes from having no visual
 * to having one, or back.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.CogChainGpuHolder;
import com.example.createtickcontroller.client.flw.CogChainGpuVisual;
import com.example.createtickcontroller.client.replay.BeReplay;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Holds the GPU chain visual of a Cogwheel Chain block entity and tells
 * {@link BeReplay} whenever a visual is attached or removed.
 */
@Pseudo
@Mixin(targets = "com.kipti.bnb.content.cogwheel_chain.block.CogwheelChainBlockEntity", remap = false)
public abstract class CogwheelChainGpuHolderMixin implements CogChainGpuHolder {
	/**
	 * Volatile, so a write is seen by later reads on other threads; null means no visual is
	 * attached.
	 */
	@Unique
	private volatile CogChainGpuVisual createTickController$gpuCogChain;

	@Override
	@Nullable
	public CogChainGpuVisual createTickController$gpuCogChain() {
		return createTickController$gpuCogChain;
	}

	@Override
	public void createTickController$setGpuCogChain(@Nullable CogChainGpuVisual visual) {
		boolean was = createTickController$gpuCogChain != null;
		createTickController$gpuCogChain = visual;
		// Replacing one visual with another leaves the null state unchanged, so no report is made.
		if (was != (visual != null))
			BeReplay.onRenderFlagChanged((BlockEntity) (Object) this);
	}
}
