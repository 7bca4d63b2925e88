/*
 * Forwards two level-renderer notifications to CrackGeometryCache.onBlocksDirty as block boxes.
 * The range form passes its six bounds straight through, and the single-block form becomes a box
 * whose min and max are the same position. Both run at HEAD, before the renderer handles the
 * change itself.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.CrackGeometryCache;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Block changes the level renderer is told of evict the crack overlay records around them.
 */
@Mixin(LevelRenderer.class)
public abstract class CrackGeometryDirtyMixin {

    @Inject(method = "setBlocksDirty(IIIIII)V", at = @At("HEAD"), require = 0)
    private void createTickController$crackBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                                       CallbackInfo ci) {
        // Bounds go in the order min x, y, z, then max x, y, z, matching setBlocksDirty's own
        // parameter order.
        CrackGeometryCache.onBlocksDirty(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Inject(method = "blockChanged", at = @At("HEAD"), require = 0)
    private void createTickController$crackBlockChanged(BlockGetter level, BlockPos pos, BlockState oldState,
                                                        BlockState newState, int flags, CallbackInfo ci) {
        // A changed block at (5, 64, -3) is sent as min (5, 64, -3) and max (5, 64, -3), so one
        // entry point serves both notifications.
        CrackGeometryCache.onBlocksDirty(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }
}
