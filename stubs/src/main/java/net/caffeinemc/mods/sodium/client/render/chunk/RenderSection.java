// Stand-in for Sodium's RenderSection: the render section whose block entity arrays the BE pass hook filters.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.minecraft.world.level.block.entity.BlockEntity;

public class RenderSection {
    /**
     * Null arrays and zero origins here. Sodium's give the section's own.
     */
    public BlockEntity[] getCulledBlockEntities() {
        return null;
    }

    public BlockEntity[] getGlobalBlockEntities() {
        return null;
    }

    public int getOriginX() {
        return 0;
    }

    public int getOriginY() {
        return 0;
    }

    public int getOriginZ() {
        return 0;
    }
}
