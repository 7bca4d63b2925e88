package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ContraptionRenderFixes;
import com.example.createtickcontroller.client.ContraptionSawActorVisual;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.contraptions.render.ActorVisual;
import com.simibubi.create.content.contraptions.render.ContraptionMatrices;
import com.simibubi.create.content.kinetics.saw.SawMovementBehaviour;
import com.simibubi.create.foundation.virtualWorld.VirtualRenderWorld;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the saw's contraption actor visual with a
 * {@link ContraptionSawActorVisual} while the contraption render fixes are
 * enabled, and skips the CPU-side blade render for saws whose blade is claimed.
 * <p>
 * Every injection is {@code remap=false} + {@code require=0}.
 */
@Mixin(value = SawMovementBehaviour.class, remap = false)
public abstract class ContraptionSawMovementBehaviourMixin {

    /**
     * Runs at HEAD. While the fixes are enabled, the returned visual replaces Create's own and the
     * original createVisual body never runs. require = 0 lets the game start even if this
     * injection finds no target.
     */
    @Inject(method = "createVisual", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$bladeVisual(VisualizationContext ctx,
                                                  VirtualRenderWorld world,
                                                  MovementContext context,
                                                  CallbackInfoReturnable<ActorVisual> cir) {
        // With the fixes off, returning without setting a value leaves Create's own visual in
        // place.
        if (!ContraptionRenderFixes.enabled()) {
            return;
        }
        cir.setReturnValue(new ContraptionSawActorVisual(ctx, world, context));
    }

    /**
     * Marks the skip hook as live on every call, then cancels the CPU blade
     * render when this saw's blade is claimed.
     */
    @Inject(method = "renderInContraption", at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipCpuBlade(MovementContext context,
                                                   VirtualRenderWorld renderWorld,
                                                   ContraptionMatrices matrices,
                                                   MultiBufferSource buffer,
                                                   CallbackInfo ci) {
        // Marked before the claim check, so the hook reports live on every call, even when nothing
        // is cancelled.
        ContraptionRenderFixes.markSawSkipLive();
        // Only claimed blades skip the CPU render; unclaimed saws keep Create's normal draw.
        if (ContraptionRenderFixes.isSawBladeClaimed(context)) {
            ci.cancel();
        }
    }
}
