// Stand-in for Create's SawActorVisual: the saw's actor visual on a contraption.
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

public class SawActorVisual extends ActorVisual {
    /**
     * Creates no blade instance, unlike Create's, which builds a rotating one here.
     */
    public SawActorVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld, MovementContext context) {
        super(visualizationContext, simulationWorld, context);
    }
}
