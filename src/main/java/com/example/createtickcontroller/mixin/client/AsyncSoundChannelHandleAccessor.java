/*
 * Mixin accessor interface that generates setters for a sound channel handle's channel and stopped
 * fields, so other code can fill in or mark a handle.
 */
package com.example.createtickcontroller.mixin.client;

import com.mojang.blaze3d.audio.Channel;

import net.minecraft.client.sounds.ChannelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ChannelAccess.ChannelHandle.class)
public interface AsyncSoundChannelHandleAccessor {
  @Accessor("channel")
  void ctc$setChannel(Channel channel);

  @Accessor("stopped")
  void ctc$setStopped(boolean stopped);
}
