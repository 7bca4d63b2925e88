package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.lows.ChunkLoadSmoothing;

import java.util.Deque;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Chunk-load smoothing: while {@link ChunkLoadSmoothing} is enabled, it drains
 * the client's {@code lightUpdateQueue} itself and the vanilla drain in
 * {@code pollLightUpdates} is skipped; otherwise the original drain runs
 * unchanged. {@code require = 0}: if the method is missing the mixin
 * silently no-ops.
 */
@Mixin(ClientLevel.class)
public abstract class LowsChunkLoadLightMixin {

    /**
     * The same deque vanilla would drain is handed to ChunkLoadSmoothing.
     */
    @Shadow @Final private Deque<Runnable> lightUpdateQueue;

    @Inject(method = "pollLightUpdates", at = @At("HEAD"), cancellable = true, require = 0)
    private void ctc$lowsPollLight(CallbackInfo ci) {
        // Checked on every poll, so toggling the feature takes effect on the next call.
        if (ChunkLoadSmoothing.enabled()) {
            ChunkLoadSmoothing.pollLight((ClientLevel) (Object) this, lightUpdateQueue);
            // Cancelled after pollLight has run, so the vanilla drain never consumes the same
            // queue in the same call.
            ci.cancel();
        }
    }
}
