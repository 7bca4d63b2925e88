package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.RemeshFilter;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Light data from the server ({@code ClientPacketListener.readSectionList}): each incoming
 * section is compared by {@link RemeshFilter} before it is queued, and the section and its
 * neighbours are marked dirty only where the filter allows it.
 */
@Mixin(ClientPacketListener.class)
public abstract class RemeshServerLightMixin {

    @WrapOperation(method = "readSectionList", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/lighting/LevelLightEngine;queueSectionData(Lnet/minecraft/world/level/LightLayer;Lnet/minecraft/core/SectionPos;Lnet/minecraft/world/level/chunk/DataLayer;)V"),
            require = 0)
    private void createTickController$beforeSection(LevelLightEngine engine, LightLayer layer, SectionPos pos,
            DataLayer data, Operation<Void> original) {
        RemeshFilter.beforeServerSection(engine, layer, pos, data);
        original.call(engine, layer, pos, data);
    }

    @WrapOperation(method = "readSectionList", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientLevel;setSectionDirtyWithNeighbors(III)V"), require = 0)
    private void createTickController$sectionDirty(ClientLevel level, int x, int y, int z, Operation<Void> original) {
        if (!RemeshFilter.allowServerSectionDirty(level, x, y, z)) {
            return;
        }
        try {
            original.call(level, x, y, z);
        } finally {
            RemeshFilter.afterServerSectionDirty();
        }
    }
}
