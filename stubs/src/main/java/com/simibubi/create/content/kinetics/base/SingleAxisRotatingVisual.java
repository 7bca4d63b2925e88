// Stand-in for Create's SingleAxisRotatingVisual: a kinetic visual of one rotating part.
package com.simibubi.create.content.kinetics.base;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class SingleAxisRotatingVisual<T extends KineticBlockEntity> extends KineticBlockEntityVisual<T> {
    /**
     * Never assigned here, so it stays null, unlike Create's visual.
     */
    protected RotatingInstance rotatingModel;

    public SingleAxisRotatingVisual(VisualizationContext context, T blockEntity, float partialTick) {
        super(context, blockEntity, partialTick);
    }

    protected void applyOverstressEffect(T blockEntity, RotatingInstance... instances) {
    }
}
