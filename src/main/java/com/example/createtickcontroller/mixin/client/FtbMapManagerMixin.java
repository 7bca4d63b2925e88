/*
 * Raises FtbMapPerf.keepImagesDepth while MapManager.checkForRegionPurge runs, and lowers it in
 * finally, so the counter returns to its prior value even if the purge throws. Because it is a
 * depth counter rather than a flag, nested calls restore it correctly.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.FtbMapPerf;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * {@code MapManager.checkForRegionPurge()} 执行期间递增 {@link FtbMapPerf#keepImagesDepth}，结束后恢复。
 */
@Pseudo
@Mixin(targets = "dev.ftb.mods.ftbchunks.client.map.MapManager", remap = false)
public abstract class FtbMapManagerMixin {

    @WrapMethod(method = "checkForRegionPurge()V", require = 0)
    private void createTickController$purgeKeepsImages(Operation<Void> original) {
        FtbMapPerf.keepImagesDepth++;
        try {
            original.call();
        } finally {
            FtbMapPerf.keepImagesDepth--;
        }
    }
}
