package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.PlotLinkDuck;
import com.example.createtickcontroller.compat.PlotVersions;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds {@link PlotLinkDuck} to every {@link BlockEntity} and bumps the linked
 * plot's version when the block entity is removed or restored. The plot is
 * kept as an opaque {@link Object}.
 */
@Mixin(BlockEntity.class)
public abstract class PlotBlockEntityLinkMixin implements PlotLinkDuck {
    /**
     * Volatile, so a link set on one thread is seen by setRemoved or clearRemoved on another. Null
     * means unlinked.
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

    /** A removed block entity bumps its linked plot, if any. */
    @Inject(method = "setRemoved", at = @At("RETURN"), require = 0)
    private void createTickController$pvSetRemoved(CallbackInfo ci) {
        // Read once into a local so the null check and the bump use the same plot even if it is
        // relinked concurrently. With require = 0, a missing target just skips the hook.
        Object plot = createTickController$plot;
        if (plot != null) {
            PlotVersions.bumpLinked(plot);
        }
    }

    /** A restored block entity bumps its linked plot, if any. */
    @Inject(method = "clearRemoved", at = @At("RETURN"), require = 0)
    private void createTickController$pvClearRemoved(CallbackInfo ci) {
        Object plot = createTickController$plot;
        if (plot != null) {
            PlotVersions.bumpLinked(plot);
        }
    }
}
