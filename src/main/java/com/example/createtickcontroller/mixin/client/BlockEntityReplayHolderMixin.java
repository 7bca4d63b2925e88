/*
 * Adds a replay entry slot to every block entity and exposes it through ReplayHolder, so other
 * code can attach an entry and read it back.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.example.createtickcontroller.client.replay.ReplayHolder;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores a {@link BeReplay.Entry} on each BlockEntity. */
@Mixin(BlockEntity.class)
public abstract class BlockEntityReplayHolderMixin implements ReplayHolder {
  /**
   * The entry is null until set, and it lives only on this instance.
   */
  @Unique
  private BeReplay.Entry createTickController$replayEntry;

  @Override
  public BeReplay.Entry ctc$replayEntry() {
    return createTickController$replayEntry;
  }

  /**
   * Overwrites any previous entry, and passing null clears it.
   */
  @Override
  public void ctc$setReplayEntry(final BeReplay.Entry entry) {
    this.createTickController$replayEntry = entry;
  }
}
