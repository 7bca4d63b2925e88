// Stand-in for Sable's PlotChunkHolder: one chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    public LevelChunk getChunk() {
        // Always null here. Sable's gives the held chunk.
        return null;
    }
}
