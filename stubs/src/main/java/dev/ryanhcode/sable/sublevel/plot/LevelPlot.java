// Stand-in for Sable's LevelPlot: the block storage of a sub-level.
package dev.ryanhcode.sable.sublevel.plot;

public class LevelPlot {
}
