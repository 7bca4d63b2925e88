package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.PlotLinkDuck;
import com.example.createtickcontroller.compat.PlotVersions;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link PlotLinkDuck} to {@link LevelChunk}, copies the chunk's plot
 * link onto block entities set in it, and bumps the linked plot's version
 * whenever the chunk's block entities change.
 */
@Mixin(LevelChunk.class)
public abstract class PlotChunkLinkMixin implements PlotLinkDuck {
    /**
     * Volatile, so a link set on one thread is seen by the block entity hooks on another. Null
     * means unlinked, and no hook here then bumps or links anything.
     */
    @Unique
    private volatile Object createTickController$plot;

    @Override
    public Object createTickController$linkedPlot() {
        return createTickController$plot;
    }

    @Override
    public void createTickController$linkPlot(Object plot) {
        createTickController$plot = plot;
    }

    /** Links a newly set block entity to the chunk's plot and bumps the plot. */
    @Inject(method = "setBlockEntity", at = @At("RETURN"), require = 0)
    private void createTickController$pvBeSet(BlockEntity be, CallbackInfo ci) {
        // Read once, so linking and bumping use the same plot even if the chunk is relinked
        // concurrently.
        Object plot = createTickController$plot;
        if (plot != null) {
            // The new block entity inherits the chunk's link, so its own later removal or restore
            // bumps the same plot.
            if (be instanceof PlotLinkDuck link) {
                link.createTickController$linkPlot(plot);
            }
            // An unlinked chunk leaves the block entity's own link untouched and bumps nothing.
            PlotVersions.bumpLinked(plot);
        }
    }

    /** Removing a block entity bumps the plot. */
    @Inject(method = "removeBlockEntity", at = @At("RETURN"), require = 0)
    private void createTickController$pvBeRemoved(BlockPos pos, CallbackInfo ci) {
        Object plot = createTickController$plot;
        if (plot != null) {
            PlotVersions.bumpLinked(plot);
        }
    }

    /** Clearing all block entities bumps the plot once; the chunk stays linked. */
    @Inject(method = "clearAllBlockEntities", at = @At("RETURN"), require = 0)
    private void createTickController$pvBeCleared(CallbackInfo ci) {
        // One bump covers the whole clear, however many block entities were present.
        Object plot = createTickController$plot;
        if (plot != null) {
            PlotVersions.bumpLinked(plot);
        }
    }
}
