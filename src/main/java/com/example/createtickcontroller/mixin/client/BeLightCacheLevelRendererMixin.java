/*
 * Hooks the vanilla level renderer so per-block light lookups can be answered from BeLightCache
 * while a pass is open, and keeps that cache current. Each section, box or block dirty
 * notification is forwarded at HEAD, before vanilla runs, and only while BeLightCache.enabled is
 * set. A full allChanged reload clears the whole cache. Two separate flags gate the work: inPass
 * decides whether cached values are served, and enabled decides whether dirty events are
 * forwarded.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.BeLightCache;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Block-entity light cache hook ({@link BeLightCache}). Serves
 * {@link LevelRenderer#getLightColor(BlockAndTintGetter, BlockPos)} from the
 * cache during a pass, and forwards the block/section dirty updates that
 * invalidate cached values.
 *
 * <p>Each injector is {@code require = 0}: a target that does not match is
 * skipped. The cached read is gated on {@link BeLightCache#inPass}.</p>
 */
@Mixin(LevelRenderer.class)
public abstract class BeLightCacheLevelRendererMixin {

    /**
     * The injector is static because getLightColor is static. Setting a return value cancels the
     * call, so vanilla's light computation is skipped for that position.
     */
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/core/BlockPos;)I",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$cachedLight(final BlockAndTintGetter level, final BlockPos pos,
                                                          final CallbackInfoReturnable<Integer> cir) {
        // Outside a pass the cache is not consulted, and vanilla computes the light unchanged.
        if (!BeLightCache.inPass) return;
        final int cached = BeLightCache.lightColor(level, pos);
        // A negative value means no cached light: fall through to vanilla.
        if (cached >= 0) cir.setReturnValue(cached);
    }

    @Inject(method = "setSectionDirty(III)V", at = @At("HEAD"), require = 0)
    private void createTickController$lightSectionDirty(final int sx, final int sy, final int sz, final CallbackInfo ci) {
        if (BeLightCache.enabled) BeLightCache.onSectionDirty(sx, sy, sz);
    }

    /**
     * The neighbour variant goes to its own handler, so BeLightCache decides how far around the
     * section to invalidate.
     */
    @Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"), require = 0)
    private void createTickController$lightSectionDirtyNeighbors(final int sx, final int sy, final int sz, final CallbackInfo ci) {
        if (BeLightCache.enabled) BeLightCache.onSectionDirtyWithNeighbors(sx, sy, sz);
    }

    /**
     * The box corners are passed through exactly as vanilla receives them.
     */
    @Inject(method = "setBlocksDirty", at = @At("HEAD"), require = 0)
    private void createTickController$lightBlocksDirty(final int minX, final int minY, final int minZ,
                                                       final int maxX, final int maxY, final int maxZ, final CallbackInfo ci) {
        if (BeLightCache.enabled) BeLightCache.onBlocksDirty(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Both blockChanged and setBlockDirty route to onBlockChanged with the old and new states. The
     * flags argument is not forwarded.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"), require = 0)
    private void createTickController$lightBlockChanged(final BlockGetter level, final BlockPos pos,
                                                        final BlockState old, final BlockState neu,
                                                        final int flags, final CallbackInfo ci) {
        if (BeLightCache.enabled) BeLightCache.onBlockChanged(pos, old, neu);
    }

    @Inject(method = "setBlockDirty(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("HEAD"), require = 0)
    private void createTickController$lightBlockDirty(final BlockPos pos, final BlockState old, final BlockState neu,
                                                      final CallbackInfo ci) {
        if (BeLightCache.enabled) BeLightCache.onBlockChanged(pos, old, neu);
    }

    /**
     * This call is not gated on enabled, so a renderer reload clears cached light even while the
     * cache is switched off.
     */
    @Inject(method = "allChanged", at = @At("HEAD"), require = 0)
    private void createTickController$lightAllChanged(final CallbackInfo ci) {
        BeLightCache.invalidateAll();
    }
}
