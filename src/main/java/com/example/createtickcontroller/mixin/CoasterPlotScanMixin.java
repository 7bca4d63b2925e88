package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.compat.CoasterScanCache;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.silvergold.simulatedcoasters.track.cart.CoasterCartPlotScan;

import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Memo wrapper for {@code CoasterCartPlotScan.scanBearingCells}; the caching
 * itself lives in {@link CoasterScanCache#scan}.
 */
@Mixin(targets = "dev.silvergold.simulatedcoasters.track.cart.CoasterCartPlotScan", remap = false)
public abstract class CoasterPlotScanMixin {

    /**
     * {@code require=0}: a signature change of {@code scanBearingCells} skips
     * the wrapper instead of failing.
     */
    @WrapMethod(method = "scanBearingCells", require = 0)
    private static CoasterCartPlotScan.BearingScanResult createTickController$cachedScan(
            LevelPlot plot,
            Block cart,
            Operation<CoasterCartPlotScan.BearingScanResult> original) {
        // Every scanBearingCells call goes through the cache. The original is passed so the cache
        // can call through on a miss.
        return CoasterScanCache.scan(plot, cart, original);
    }
}
