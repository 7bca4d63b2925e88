// Stand-in for Catnip's CachedBuffers: cached buffers of partial models.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    /**
     * Always null here, unlike Catnip, which returns a cached buffer.
     */
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return null;
    }
}
