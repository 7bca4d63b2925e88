// Stand-in for Create's VirtualRenderWorld: the fake level a contraption's blocks render in.
package com.simibubi.create.foundation.virtualWorld;

import net.minecraft.world.level.Level;

public abstract class VirtualRenderWorld extends Level {
    protected final Level level;

    public VirtualRenderWorld(Level level) {
        super(level.dimension(), true);
        this.level = level;
    }
}
