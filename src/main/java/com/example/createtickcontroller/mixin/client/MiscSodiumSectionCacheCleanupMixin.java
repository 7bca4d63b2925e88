/*
 * Replaces the cleanup of Sodium's cloned chunk section cache when
 * MiscRenderSwitches.sodiumSectionCacheCleanup is on. It stamps the cache's time field with
 * System.nanoTime. It then removes entries from the front of the insertion-ordered position map
 * until it reaches one used within the last five seconds, and cancels the original cleanup. With
 * the switch off, the original method runs unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.MiscRenderSwitches;

import it.unimi.dsi.fastutil.longs.Long2ReferenceLinkedOpenHashMap;

import java.util.concurrent.TimeUnit;

import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSectionCache", remap = false)
public abstract class MiscSodiumSectionCacheCleanupMixin {

    /**
     * Five seconds in nanoseconds, 5,000,000,000, added directly to each entry's last-used
     * timestamp.
     */
    @Unique
    private static final long createTickController$MAX_AGE = TimeUnit.SECONDS.toNanos(5L);

    @Shadow(remap = false)
    @Final
    private Long2ReferenceLinkedOpenHashMap<ClonedChunkSection> positionToEntry;

    @Shadow(remap = false)
    private long time;

    @Inject(method = "cleanup", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void createTickController$evictExpiredHead(CallbackInfo ci) {
        if (!MiscRenderSwitches.sodiumSectionCacheCleanup) {
            return;
        }
        long now = System.nanoTime();
        this.time = now;

        // Evict from the head of the insertion-ordered map until an entry is still fresh.
        Long2ReferenceLinkedOpenHashMap<ClonedChunkSection> map = this.positionToEntry;
        // Suppose now is 10 s: a head last used at 4 s gives 4 + 5 = 9 < 10 and is removed, while
        // one used at 6 s gives 11 ≥ 10 and stops the loop. Entries behind the first fresh one are
        // never examined. A null head is removed, and an empty map skips the loop.
        while (!map.isEmpty()) {
            ClonedChunkSection oldest = map.get(map.firstLongKey());
            if (oldest != null && now <= oldest.getLastUsedTimestamp() + createTickController$MAX_AGE) {
                break;
            }
            map.removeFirst();
        }

        // Cancelling means the original cleanup never runs while the switch is on.
        ci.cancel();
    }
}
