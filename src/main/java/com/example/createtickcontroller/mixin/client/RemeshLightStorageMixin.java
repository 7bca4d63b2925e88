package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.RemeshFilter;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LightChunkGetter;
import net.minecraft.world.level.lighting.DataLayerStorageMap;
import net.minecraft.world.level.lighting.LayerLightSectionStorage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hook the light engine's section-map swap: {@link #createTickController$remeshBeginSwap}
 * (HEAD, before {@code swapSectionMap} runs) arms {@link RemeshFilter} with the changed-section
 * sets and the visible and updating section maps; {@link #createTickController$remeshEndSwap}
 * (RETURN) disarms it.
 * <p>Only light storage whose chunk source is a {@code ClientChunkCache} is affected.
 */
@Mixin(LayerLightSectionStorage.class)
public abstract class RemeshLightStorageMixin {

	/**
	 * Compared at both HEAD and RETURN, so only client light storage arms and disarms the filter.
	 */
	@Shadow
	@Final
	protected LightChunkGetter chunkSource;
	@Shadow
	protected volatile DataLayerStorageMap<?> visibleSectionData;
	@Shadow
	@Final
	protected DataLayerStorageMap<?> updatingSectionData;
	@Shadow
	@Final
	protected LongSet changedSections;
	@Shadow
	@Final
	protected LongSet sectionsAffectedByLightUpdates;

	@Inject(method = "swapSectionMap", at = @At("HEAD"), require = 0)
	private void createTickController$remeshBeginSwap(CallbackInfo ci) {
		// Non-client storage returns before arming, so the filter never sees its section sets.
		if (!(chunkSource instanceof ClientChunkCache)) return;
		// Arm the filter before the swap runs; if arming fails, disarm so the swap
		// proceeds unfiltered.
		try {
			// The (Object) casts let the mixin cast a DataLayerStorageMap to the accessor
			// interface it is given at load time.
			RemeshFilter.beginSwap(changedSections, sectionsAffectedByLightUpdates,
					((RemeshDataLayerMapAccessor) (Object) visibleSectionData).createTickController$map(),
					((RemeshDataLayerMapAccessor) (Object) updatingSectionData).createTickController$map());
		} catch (RuntimeException e) {
			// If arming throws, the filter is disarmed at once, so the swap runs as if it were
			// never armed.
			RemeshFilter.endSwap();
		}
	}

	@Inject(method = "swapSectionMap", at = @At("RETURN"), require = 0)
	private void createTickController$remeshEndSwap(CallbackInfo ci) {
		// This check matches the one at HEAD so begin and end stay paired. A RETURN hook does not
		// run when swapSectionMap throws.
		if (chunkSource instanceof ClientChunkCache)
			RemeshFilter.endSwap();
	}

}
