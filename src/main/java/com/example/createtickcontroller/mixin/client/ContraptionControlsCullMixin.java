/*
 * Stops the controls actor's in-contraption render at its start whenever
 * ContraptionRenderFixes.cullControlsActor returns true for the given movement context. Every
 * other case falls through to Create's own drawing, so the whole culling rule lives in that one
 * method.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ContraptionRenderFixes;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Create's controls actor is not drawn beyond the frame's culling distance ({@link ContraptionRenderFixes#cullControlsActor}). */
@Mixin(targets = "com.simibubi.create.content.contraptions.actors.trainControls.ControlsMovementBehaviour", remap = false)
public abstract class ContraptionControlsCullMixin {

    /**
     * The string target with remap = false uses the mod's own name for renderInContraption.
     * require = 0 leaves controls drawing normally if no such method is found.
     */
    @Inject(method = "renderInContraption", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$cullControls(MovementContext context, VirtualRenderWorld renderWorld,
            ContraptionMatrices matrices, MultiBufferSource buffer, CallbackInfo ci) {
        // Only the movement context is passed on. The renderer's other arguments play no part in
        // the decision.
        if (ContraptionRenderFixes.cullControlsActor(context)) {
            ci.cancel();
        }
    }
}
