// Stand-in for Sable's SubLevel: a moving sub-level and its bounds.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

public class SubLevel {
    /**
     * Null here, as is getPlot. Sable's give the sub-level's real bounds and plot.
     */
    public BoundingBox3dc boundingBox() {
        return null;
    }

    public boolean isRemoved() {
        return false;
    }

    public LevelPlot getPlot() {
        return null;
    }
}
