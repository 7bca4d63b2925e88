/*
 * Gives each Sable level plot a growing version number and two opaque cache slots, exposed through
 * the PlotVersionDuck interface. The version goes up after a chunk holder is added, after the plot
 * is removed and after each block change. A reader that stored an earlier value can therefore tell
 * the plot has changed since. Before a chunk holder is added, its chunk and that chunk's block
 * entities are linked back to this plot. Every injection uses require = 0, so a missing target
 * method drops that hook instead of failing.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.PlotLinkDuck;
import com.example.createtickcontroller.compat.PlotVersionDuck;

import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a version counter and cached scan data to Sable plots.
 */
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.LevelPlot", remap = false)
public abstract class SablePlotVersionMixin implements PlotVersionDuck {

    /**
     * AtomicLong so that bumps from several threads are all counted. Starts at 0 and only
     * increases.
     */
    @Unique private final AtomicLong createTickController$version = new AtomicLong();

    /**
     * These cache slots are typed Object and are only stored and returned here; whoever sets them
     * decides what they hold. They are volatile so a value set on one thread is visible to readers
     * on another.
     */
    @Unique private volatile Object createTickController$scanEntries;
    @Unique private volatile Object createTickController$locoEntry;

    @Override
    public long createTickController$plotVersion() {
        return createTickController$version.get();
    }

    @Override
    public void createTickController$bumpPlotVersion() {
        createTickController$version.incrementAndGet();
    }

    @Override
    public Object createTickController$scanEntries() {
        return createTickController$scanEntries;
    }

    @Override
    public void createTickController$setScanEntries(Object entries) {
        this.createTickController$scanEntries = entries;
    }

    @Override
    public Object createTickController$locoEntry() {
        return createTickController$locoEntry;
    }

    @Override
    public void createTickController$setLocoEntry(Object entry) {
        this.createTickController$locoEntry = entry;
    }

    // Link the added chunk and its block entities to this plot
    @Inject(method = "addChunkHolder", at = @At("HEAD"), require = 0)
    private void createTickController$pvLinkChunk(ChunkPos pos, PlotChunkHolder holder,
                                                  boolean light, CallbackInfo ci) {
        if (holder == null) {
            return;
        }
        // Only a chunk that carries PlotLinkDuck gets linked, and its block entities are walked
        // only in that case. Each block entity is linked separately and only if it carries the
        // interface too.
        LevelChunk chunk = holder.getChunk();
        if (chunk instanceof PlotLinkDuck link) {
            link.createTickController$linkPlot(this);
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                if (be instanceof PlotLinkDuck beLink) {
                    beLink.createTickController$linkPlot(this);
                }
            }
        }
    }

    @Inject(method = "addChunkHolder", at = @At("RETURN"), require = 0)
    private void createTickController$pvChunkAdded(ChunkPos pos, PlotChunkHolder holder,
                                                   boolean light, CallbackInfo ci) {
        // Bumped at RETURN so the new version appears after addChunkHolder has finished, not
        // before.
        createTickController$version.incrementAndGet();
    }

    @Inject(method = "onRemove", at = @At("RETURN"), require = 0)
    private void createTickController$pvRemoved(CallbackInfo ci) {
        createTickController$version.incrementAndGet();
    }

    @Inject(method = "onBlockChange", at = @At("RETURN"), require = 0)
    private void createTickController$pvBlockChange(BlockPos pos, BlockState state, CallbackInfo ci) {
        createTickController$version.incrementAndGet();
    }
}
