/*
 * Replaces the static blockEntities lookup of a Loconautics sub-level with
 * LoconauticsBlockEntityCache, keyed on the sub-level and its plot. The original lookup is passed
 * in for the cache to call. If the sub-level is null or removed, or the cache is turned off in
 * config, the original lookup runs directly.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.LoconauticsBlockEntityCache;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com.lycoris.loconautics.common.sable.SubLevelBlocks", remap = false)
public abstract class LoconauticsSubLevelBlocksMixin {
    @WrapMethod(method = "blockEntities", require = 0)
    private static List<BlockEntity> createTickController$versionedBlockEntities(
        SubLevel sub, Operation<List<BlockEntity>> original
    ) {
        if (sub == null || !TickControllerConfig.loconauticsBlockEntityCache || sub.isRemoved()) {
            return original.call(sub);
        }
        return LoconauticsBlockEntityCache.blockEntities(sub, sub.getPlot(), original);
    }
}
