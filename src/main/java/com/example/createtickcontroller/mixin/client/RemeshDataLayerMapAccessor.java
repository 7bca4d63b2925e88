package com.example.createtickcontroller.mixin.client;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.DataLayerStorageMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reach a {@link DataLayerStorageMap}'s backing {@code map} to feed the remesh filter. */
@Mixin(DataLayerStorageMap.class)
public interface RemeshDataLayerMapAccessor {

	/**
	 * The accessor hands back the live backing map, so reads through it see later changes to the
	 * storage map.
	 */
	@Accessor("map")
	Long2ObjectOpenHashMap<DataLayer> createTickController$map();
}
