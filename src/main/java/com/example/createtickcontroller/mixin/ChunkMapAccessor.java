package com.example.createtickcontroller.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Read access to {@link ChunkMap}'s visible chunk holders (packed chunk position -> holder).
 */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /** The live map, not a copy: read it on the server thread and do not modify it. */
    @Accessor("visibleChunkMap")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> createTickController$getVisibleChunkMap();
}
