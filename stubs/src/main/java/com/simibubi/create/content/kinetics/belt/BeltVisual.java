// Stand-in for Create's BeltVisual: the Flywheel visual of a belt.
package com.simibubi.create.content.kinetics.belt;

import com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class BeltVisual extends KineticBlockEntityVisual<BeltBlockEntity> {
    public BeltVisual(VisualizationContext context, BeltBlockEntity blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }
}
