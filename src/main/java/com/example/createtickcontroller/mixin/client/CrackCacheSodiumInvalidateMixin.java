package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.CrackGeometryCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Dirties the crack geometry cache for a section whenever Sodium schedules a
 * rebuild of it. Fully {@code @Pseudo}: without Sodium nothing is applied.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer", remap = false)
public abstract class CrackCacheSodiumInvalidateMixin {

    /**
     * require = 0: if Sodium's method is not found, startup continues and this path simply never
     * dirties the cache.
     */
    @Inject(method = "scheduleRebuildForChunk(IIIZ)V", at = @At("HEAD"), require = 0)
    private void createTickController$crackRebuild(int x, int y, int z, boolean important,
                                                   CallbackInfo ci) {
        // The same coordinates are passed as both corners, so exactly one section is dirtied.
        CrackGeometryCache.onSectionsDirty(x, y, z, x, y, z);
    }
}
