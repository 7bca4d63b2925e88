// Stand-in for Flywheel's VisualizationManager: a level's visual managers.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.visual.Effect;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface VisualizationManager {
    // No backend runs here: no level is visualized.
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }

    /**
     * Always null here; Flywheel gives a supported level its manager.
     */
    static VisualizationManager get(LevelAccessor level) {
        return null;
    }

    VisualManager<BlockEntity> blockEntities();

    VisualManager<Effect> effects();
}
