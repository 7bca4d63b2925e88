// Stand-in for Create's ActorVisual: the Flywheel visual of one actor on a contraption.
package com.simibubi.create.content.contraptions.render;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public abstract class ActorVisual {
    protected final VisualizationContext visualizationContext;
    protected final InstancerProvider instancerProvider;
    protected final VirtualRenderWorld simulationWorld;
    protected final MovementContext context;
    private boolean deleted;

    public ActorVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld, MovementContext context) {
        this.visualizationContext = visualizationContext;
        this.instancerProvider = visualizationContext.instancerProvider();
        this.simulationWorld = simulationWorld;
        this.context = context;
    }

    public void tick() {
    }

    public void beginFrame() {
    }

    protected int localBlockLight() {
        // This is always 0 here, while Create reads the block light at the actor's local position
        // in the simulation world.
        return 0;
    }

    public final void delete() {
        if (deleted) return;
        deleted = true;
        _delete();
    }

    protected void _delete() {
    }
}
