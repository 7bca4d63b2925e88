/*
 * Lets ClientTickerParking take block-entity tickers out of the client level's ticker loop and
 * tick them on its own. Within tickBlockEntities the parked set is ticked at the start of the
 * pass, and the isRemoved check is widened so a parked ticker counts as removed. The iterator
 * removal that follows can be handed to deferRemoval, and endPass receives the live ticker list
 * once the pass returns. The mixin targets Level, so every hook checks for ClientLevel and leaves
 * server levels on the plain path.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ClientTickerParking;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Parks client block-entity tickers that {@link ClientTickerParking} rejects, so they
 * are not iterated every game tick, and ticks the parked ones separately. Only active
 * on a {@link ClientLevel}.
 */
@Mixin(Level.class)
public abstract class ClientLevelTickerParkingMixin {

	/**
	 * The list the loop iterates; endPass is handed this same reference.
	 */
	@Shadow @Final protected List<TickingBlockEntity> blockEntityTickers;

	/**
	 * Ticks the parked tickers at the first read of {@code pendingBlockEntityTickers}
	 * in the block-entity pass.
	 */
	@Inject(
			method = "tickBlockEntities",
			at = @At(value = "FIELD",
					target = "Lnet/minecraft/world/level/Level;pendingBlockEntityTickers:Ljava/util/List;",
					opcode = Opcodes.GETFIELD, ordinal = 0),
			require = 0
	)
	private void createTickController$tickParked(CallbackInfo ci) {
		if ((Object) this instanceof ClientLevel client)
			ClientTickerParking.tickParked(client);
	}

	/**
	 * Skips the iterator {@code remove()} when {@link ClientTickerParking#deferRemoval}
	 * takes over the ticker instead.
	 */
	@WrapOperation(
			method = "tickBlockEntities",
			at = @At(value = "INVOKE", target = "Ljava/util/Iterator;remove()V"),
			require = 0
	)
	private void createTickController$deferRemove(Iterator<TickingBlockEntity> iterator,
			Operation<Void> original, @Local TickingBlockEntity ticker) {
		// When deferRemoval returns true the ticker is not removed through the iterator here and
		// ClientTickerParking takes it over; otherwise the normal remove runs.
		if ((Object) this instanceof ClientLevel && ClientTickerParking.deferRemoval(ticker))
			return;
		original.call(iterator);
	}

	/** Pass end: hands the ticker list to {@link ClientTickerParking#endPass}. */
	@Inject(method = "tickBlockEntities", at = @At("RETURN"), require = 0)
	private void createTickController$endPass(CallbackInfo ci) {
		if ((Object) this instanceof ClientLevel)
			ClientTickerParking.endPass(blockEntityTickers);
	}

	/**
	 * Treats a ticker as removed when it really is removed, or when
	 * {@link ClientTickerParking#tryPark} parks it.
	 */
	@WrapOperation(
			method = "tickBlockEntities",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/TickingBlockEntity;isRemoved()Z"),
			require = 0
	)
	private boolean createTickController$park(TickingBlockEntity ticker, Operation<Boolean> original) {
		// A ticker that is really removed returns at once, so tryPark is only asked about tickers
		// that are still live.
		if (original.call(ticker))
			return true;
		return (Object) this instanceof ClientLevel client && ClientTickerParking.tryPark(client, ticker);
	}
}
