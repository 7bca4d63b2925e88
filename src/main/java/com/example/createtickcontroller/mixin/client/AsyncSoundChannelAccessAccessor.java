/*
 * Mixin accessor interface that exposes three private fields of the vanilla sound channel manager
 * through generated getters.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.audio.Library;

import java.util.Set;
import java.util.concurrent.Executor;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors over {@link ChannelAccess}'s library, executor and channel set. */
@Mixin(ChannelAccess.class)
public interface AsyncSoundChannelAccessAccessor {
  @Accessor("library")
  Library ctc$getLibrary();

  @Accessor("executor")
  Executor ctc$getExecutor();

  /**
   * The element type is the handle class whose channel and stopped fields the handle accessor
   * writes.
   */
  @Accessor("channels")
  Set<ChannelAccess.ChannelHandle> ctc$getChannels();
}
