// Stand-in for Flywheel's Effect: a free-standing thing that makes a visual.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.world.level.LevelAccessor;

public interface Effect {
    LevelAccessor level();

    EffectVisual<?> visualize(VisualizationContext ctx, float partialTick);
}
