// Stand-in for Create's SawMovementBehaviour: the saw on a contraption (renders its blade).
package com.simibubi.create.content.kinetics.saw;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import net.minecraft.client.renderer.MultiBufferSource;

public class SawMovementBehaviour implements MovementBehaviour {
    /**
     * Draws nothing here; Create renders the blade when visualization is unsupported.
     */
    @Override
    public void renderInContraption(MovementContext context, VirtualRenderWorld renderWorld,
                                    ContraptionMatrices matrices, MultiBufferSource buffer) {
    }

    @Override
    public ActorVisual createVisual(VisualizationContext visualizationContext, VirtualRenderWorld simulationWorld,
                                    MovementContext movementContext) {
        return new SawActorVisual(visualizationContext, simulationWorld, movementContext);
    }
}
