package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.AsyncSoundStart;
import com.example.createtickcontroller.client.ClientTickSwitches;
import com.google.common.collect.Multimap;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.audio.Library;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Non-blocking sound start. When enabled, a static-pool handle created from
 * the client thread in {@code SoundEngine.play} is obtained through
 * {@link AsyncSoundStart} and returned as an already completed future; if
 * that yields no handle, the vanilla creation runs.
 *
 * <p>A handle whose start later fails is forgotten on the client thread
 * ({@link #createTickController$forgetFailed}).</p>
 */
@Mixin(SoundEngine.class)
public abstract class AsyncSoundStartMixin {

  @Shadow @Final private Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel;

  @Shadow @Final private Multimap<SoundSource, SoundInstance> instanceBySource;

  @Shadow @Final private List<TickableSoundInstance> tickingSounds;

  @Shadow @Final private Map<SoundInstance, Integer> soundDeleteTime;

  /**
   * Only the handle creation inside play is replaced. Any case not handled here falls through to
   * op.call, the vanilla path.
   */
  @WrapOperation(
      method = "play(Lnet/minecraft/client/resources/sounds/SoundInstance;)V",
      at = @At(
          value = "INVOKE",
          target = "Lnet/minecraft/client/sounds/ChannelAccess;createHandle(Lcom/mojang/blaze3d/audio/Library$Pool;)Ljava/util/concurrent/CompletableFuture;"),
      require = 0)
  private CompletableFuture<ChannelAccess.ChannelHandle> createTickController$asyncCreateHandle(
      final ChannelAccess access, final Library.Pool pool,
      final Operation<CompletableFuture<ChannelAccess.ChannelHandle>> op) {
    // Only static-pool sounds take this route. Other pools keep the vanilla future.
    if (ClientTickSwitches.asyncSoundStart && pool == Library.Pool.STATIC) {
      final Minecraft mc = Minecraft.getInstance();
      // Calls from other threads fall back to vanilla.
      if (mc.isSameThread()) {
        // A failure may be reported on another thread, so the removal is posted to the client
        // thread through mc.execute. That is where the SoundEngine maps are changed.
        final java.util.function.Consumer<ChannelAccess.ChannelHandle> cleanup =
            failed -> mc.execute(() -> createTickController$forgetFailed(failed));
        final ChannelAccess.ChannelHandle handle =
            AsyncSoundStart.start(access, pool, cleanup);
        // A null handle means nothing was started, so vanilla creation runs instead.
        if (handle != null) {
          // The future is already complete, so play's continuation proceeds without waiting.
          return CompletableFuture.completedFuture(handle);
        }
      }
    }
    return op.call(access, pool);
  }

  /** Forgets the first sound mapped to the failed handle: its channel
   *  mapping, delete time, source entry and ticking entry. */
  @Unique
  private void createTickController$forgetFailed(final ChannelAccess.ChannelHandle failed) {
    // Matches handles by identity, removes only the first matching sound, then returns.
    final Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> it =
        this.instanceToChannel.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = it.next();
      if (entry.getValue() != failed) continue;
      final SoundInstance sound = entry.getKey();
      it.remove();
      this.soundDeleteTime.remove(sound);
      // A failure here only leaves a stale source entry behind.
      try {
        // The exception is caught so the ticking-list removal below still runs.
        this.instanceBySource.remove(sound.getSource(), sound);
      } catch (RuntimeException ignored) {
      }
      if (sound instanceof TickableSoundInstance tickable) {
        this.tickingSounds.remove(tickable);
      }
      return;
    }
  }

  /** Resets the async start state when all sounds are stopped. */
  @Inject(
      method = "stopAll",
      at = @At("RETURN"),
      require = 0)
  private void createTickController$resetPending(final CallbackInfo ci) {
    // Runs at RETURN, so vanilla's stop completes before this state is cleared.
    AsyncSoundStart.reset();
  }
}
