/*
 * Bumps the version of a Sable server-side plot after it loads from a tag and after a chunk holder
 * is added. This mixin class does not itself implement PlotVersionDuck, so each hook checks at
 * runtime whether the plot carries that interface and does nothing otherwise. With require = 0, a
 * hook whose target method is absent is left out.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.PlotVersionDuck;

import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bump the plot version after a load and after a chunk holder is added.
 */
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot", remap = false)
public abstract class SableServerPlotLoadMixin {

    @Inject(method = "load", at = @At("RETURN"), require = 0)
    private void createTickController$pvLoaded(CompoundTag tag, CallbackInfo ci) {
        if (this instanceof PlotVersionDuck duck) {
            duck.createTickController$bumpPlotVersion();
        }
    }

    @Inject(method = "addChunkHolder", at = @At("RETURN"), require = 0)
    private void createTickController$pvChunkReady(ChunkPos pos, PlotChunkHolder holder,
                                                   boolean light, CallbackInfo ci) {
        if (this instanceof PlotVersionDuck duck) {
            duck.createTickController$bumpPlotVersion();
        }
    }
}
