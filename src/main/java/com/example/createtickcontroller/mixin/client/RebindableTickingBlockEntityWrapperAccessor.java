package com.example.createtickcontroller.mixin.client;

import net.minecraft.world.level.block.entity.TickingBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reach a chunk's {@code RebindableTickingBlockEntityWrapper} to unwrap it:
 * exposes the wrapped {@code ticker}.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$RebindableTickingBlockEntityWrapper")
public interface RebindableTickingBlockEntityWrapperAccessor {

	/**
	 * The nested wrapper class is targeted by name. The getter returns whatever ticker the field
	 * holds at the moment of the call.
	 */
	@Accessor("ticker")
	TickingBlockEntity ctc$getTicker();

}
