/*
 * Intercepts the two body draw calls inside Lightworks' directional lamp render method, head and
 * base, and lets LightworksBodyReplay choose how each one runs. Each wrapper passes the block
 * entity and the full draw arguments to a begin method, then acts on the code it returns. In
 * CAPTURE the original draw writes into a capture source, and captureEnd always follows and is
 * told whether the draw finished. In CHECK the draw goes to a check source, checkEnd may replay
 * into the real buffer, and checkDone always follows. The two wrappers share this flow and differ
 * only in their draw arguments.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.LightworksBodyReplay;
import com.goldskinmc.lightworks.content.LightType;
import com.goldskinmc.lightworks.content.directional.DirectionalLightBlockEntity;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps the head and base draws of Lightworks' directional lamp renderer. {@link LightworksBodyReplay}
 * decides per call whether to skip the draw (DONE), capture it (CAPTURE), check it against the held capture
 * (CHECK) or draw it unchanged.
 */
@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.content.directional.DirectionalLightRenderer", remap = false)
public abstract class LightworksBodyReplayRendererMixin {

    @WrapOperation(method = "render(Lcom/goldskinmc/lightworks/content/directional/DirectionalLightBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", target = "Lcom/goldskinmc/lightworks/content/directional/"
                    + "DirectionalLightRenderer;renderHead(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/goldskinmc/lightworks/content/"
                    + "LightType;Lnet/minecraft/core/Direction;FFIFI)V"),
            require = 0)
    private void createTickController$lwReplayHead(PoseStack ps, MultiBufferSource buffer, LightType type,
                                                   Direction facing, float tiltDegrees, float tiltZDegrees,
                                                   int capColor, float capScale, int capLight,
                                                   Operation<Void> original,
                                                   @Local(argsOnly = true) DirectionalLightBlockEntity be) {
        // Codes: DONE skips, CAPTURE captures, CHECK checks, and any other value draws unchanged.
        switch (LightworksBodyReplay.headBegin(be, ps, buffer, type, facing, tiltDegrees, tiltZDegrees,
                capColor, capScale, capLight)) {
            // Arrow cases never fall through, so DONE ends this call with nothing drawn.
            case LightworksBodyReplay.DONE -> { /* skip the original draw */ }
            case LightworksBodyReplay.CAPTURE -> {
                // Stays false if the original draw throws, so captureEnd in the finally block is
                // told the draw did not finish. The exception still propagates after captureEnd
                // runs.
                boolean drawn = false;
                try {
                    original.call(ps, LightworksBodyReplay.captureSource(buffer), type, facing, tiltDegrees,
                            tiltZDegrees, capColor, capScale, capLight);
                    drawn = true;
                } finally {
                    LightworksBodyReplay.captureEnd(ps, drawn);
                }
            }
            case LightworksBodyReplay.CHECK -> {
                // Draw into the check source first; fall back to the real buffer if nothing was replayed.
                boolean replayed = false;
                try {
                    original.call(ps, LightworksBodyReplay.checkSource(), type, facing, tiltDegrees,
                            tiltZDegrees, capColor, capScale, capLight);
                    // checkEnd gets the real buffer. A true result means it replayed into that
                    // buffer, so the second draw below is skipped.
                    replayed = LightworksBodyReplay.checkEnd(ps, buffer);
                } finally {
                    // Runs even if the check draw or checkEnd threw. In that case the exception
                    // leaves the method here and the fallback draw is never reached.
                    LightworksBodyReplay.checkDone();
                }
                // On this path the head is drawn twice: once into the check source and once
                // straight into the real buffer.
                if (!replayed) {
                    original.call(ps, buffer, type, facing, tiltDegrees, tiltZDegrees, capColor, capScale,
                            capLight);
                }
            }
            // Any code other than the three constants draws into the caller's buffer as if
            // unwrapped.
            default -> original.call(ps, buffer, type, facing, tiltDegrees, tiltZDegrees, capColor, capScale,
                    capLight);
        }
    }

    /**
     * Applies the same flow to the renderBase call, whose arguments end with the spin angle and
     * light.
     */
    @WrapOperation(method = "render(Lcom/goldskinmc/lightworks/content/directional/DirectionalLightBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At(value = "INVOKE", target = "Lcom/goldskinmc/lightworks/content/directional/"
                    + "DirectionalLightRenderer;renderBase(Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/goldskinmc/lightworks/content/"
                    + "LightType;Lnet/minecraft/core/Direction;FI)V"),
            require = 0)
    private void createTickController$lwReplayBase(PoseStack ps, MultiBufferSource buffer, LightType type,
                                                   Direction facing, float spinDegrees, int light,
                                                   Operation<Void> original,
                                                   @Local(argsOnly = true) DirectionalLightBlockEntity be) {
        // The code from baseBegin is read exactly as the one from headBegin is.
        switch (LightworksBodyReplay.baseBegin(be, ps, buffer, type, facing, spinDegrees, light)) {
            case LightworksBodyReplay.DONE -> { /* skip the original draw */ }
            case LightworksBodyReplay.CAPTURE -> {
                boolean drawn = false;
                try {
                    original.call(ps, LightworksBodyReplay.captureSource(buffer), type, facing, spinDegrees, light);
                    drawn = true;
                } finally {
                    LightworksBodyReplay.captureEnd(ps, drawn);
                }
            }
            case LightworksBodyReplay.CHECK -> {
                // Draw into the check source first; fall back to the real buffer if nothing was replayed.
                boolean replayed = false;
                try {
                    original.call(ps, LightworksBodyReplay.checkSource(), type, facing, spinDegrees, light);
                    // A false result makes the draw below go straight to the real buffer.
                    replayed = LightworksBodyReplay.checkEnd(ps, buffer);
                } finally {
                    LightworksBodyReplay.checkDone();
                }
                if (!replayed) {
                    original.call(ps, buffer, type, facing, spinDegrees, light);
                }
            }
            default -> original.call(ps, buffer, type, facing, spinDegrees, light);
        }
    }
}
