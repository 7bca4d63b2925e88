/*
 * Reports block-entity changes arriving in server packets to BeReplay. Block-entity data also
 * refreshes BeLightCache, and each target is gated by its own enabled flag.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeLightCache;
import com.example.createtickcontroller.client.replay.BeReplay;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEventPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client block-entity-change invalidation via block-entity packets. After
 * {@code handleBlockEntityData} and {@code handleBlockEvent} the affected
 * position is reported to {@link BeReplay}; block-entity data also refreshes
 * {@link BeLightCache}.
 */
@Mixin(ClientPacketListener.class)
public abstract class ReplayInvalidatePacketMixin {


	/**
	 * TAIL runs after the handler body, and only on calls that reach the method's end.
	 */
	@Inject(method = "handleBlockEntityData", at = @At("TAIL"), require = 0)
	private void createTickController$replayBeData(ClientboundBlockEntityDataPacket packet, CallbackInfo ci) {
		// true marks a block-entity data update, while the block-event hook passes false.
		if (BeReplay.enabled)
			BeReplay.onBlockEntityChanged(packet.getPos(), true);
		// This is independent of BeReplay: the light cache is refreshed even when replay is off.
		if (BeLightCache.enabled)
			BeLightCache.onBlockEntityData(packet.getPos());
	}

	@Inject(method = "handleBlockEvent", at = @At("TAIL"), require = 0)
	private void createTickController$replayBlockEvent(ClientboundBlockEventPacket packet, CallbackInfo ci) {
		// Block events report the packet's position with false, so BeReplay can tell them apart
		// from data updates.
		if (BeReplay.enabled)
			BeReplay.onBlockEntityChanged(packet.getPos(), false);
	}


}
