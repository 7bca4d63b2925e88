// Stand-in for Simulated Coasters's CoasterCartPlotScan: the scan of a cart's plot for bearings.
package dev.silvergold.simulatedcoasters.track.cart;

import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.block.Block;

public class CoasterCartPlotScan {
    public static BearingScanResult scanBearingCells(LevelPlot plot, Block cart) {
        return null;
    }

    public static class BearingScanResult {
        public Object representative() {
            return null;
        }
    }
}
