/*
 * Opens a BeLightCache pass just after renderLevel's profiler switches to the block-entity
 * section. The pass is closed when the profiler moves on to destroy progress, and again when
 * renderLevel returns.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeLightCache;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the block-entity phase of {@code renderLevel} (Sodium's pass runs there too) with
 * {@link BeLightCache#beginPass}/{@link BeLightCache#endPass}; the level's end closes it as well.
 */
@Mixin(LevelRenderer.class)
public abstract class BeLightCachePassMixin {

    /**
     * shift = AFTER places the call right after popPush, so the pass begins inside the
     * block-entity section.
     */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=blockentities",
            shift = At.Shift.AFTER), require = 0)
    private void createTickController$bePassBegin(CallbackInfo ci) {
        BeLightCache.beginPass();
    }

    /**
     * One handler serves two points. When both are reached, endPass runs twice in a frame, the
     * second time with no pass begun since.
     */
    @Inject(method = "renderLevel", at = {@At(value = "INVOKE_STRING",
            target = "Lnet/minecraft/util/profiling/ProfilerFiller;popPush(Ljava/lang/String;)V", args = "ldc=destroyProgress"),
            @At("RETURN")}, require = 0)
    private void createTickController$bePassEnd(CallbackInfo ci) {
        BeLightCache.endPass();
    }
}
