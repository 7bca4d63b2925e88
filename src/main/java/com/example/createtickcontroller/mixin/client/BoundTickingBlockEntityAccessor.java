package com.example.createtickcontroller.mixin.client;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reach a chunk's {@code BoundTickingBlockEntity}: exposes the block entity it ticks.
 */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public interface BoundTickingBlockEntityAccessor {

	/** The field is typed by the class's type variable, which erases to BlockEntity. */
	@Accessor("blockEntity")
	BlockEntity ctc$getBlockEntity();

}
