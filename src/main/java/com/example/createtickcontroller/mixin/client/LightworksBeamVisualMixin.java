package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.LightworksBeamDuck;
import com.example.createtickcontroller.client.LightworksBeams;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.goldskinmc.lightworks.LightworksClientConfig;
import com.goldskinmc.lightworks.compat.Shaders;
import com.goldskinmc.lightworks.light.ClientBeam;
import com.goldskinmc.lightworks.light.LateBeams;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperRenderTypeBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Lightworks' beam draw with a cached mesh from {@link LightworksBeams} when the fast path is
 * enabled, no shader pack is in use and the beam is not being drawn by {@code LateBeams}. Every other case
 * falls through to the original {@code draw}. {@code @Pseudo} keeps Lightworks optional.
 */
@Pseudo
@Mixin(targets = "com.goldskinmc.lightworks.light.BeamVisual", remap = false)
public abstract class LightworksBeamVisualMixin {
    /**
     * Shadowed render type; the cached mesh goes into this same type whether it lands in the late
     * or the regular buffer.
     */
    @Shadow @Final private static RenderType BEAM;

    /**
     * require = 0 lets the game load when the target is absent. Injecting at HEAD means the
     * original draw runs unless ci.cancel() is reached.
     */
    @Inject(method = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lorg/joml/Vector3f;Lorg/joml/Vector3f;Lcom/goldskinmc/lightworks/light/ClientBeam;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$lwBeamDraw(PoseStack poseStack, MultiBufferSource buffers, Vector3f lens,
            Vector3f axis, ClientBeam beam, int rgb, CallbackInfo ci) {
        if (!TickControllerClientConfig.lightworksBeamFast || !LightworksBeams.usable()
                || !(beam instanceof LightworksBeamDuck duck)) {
            return;
        }
        // Shader packs and beams drawn by LateBeams keep Lightworks' own draw.
        if (Shaders.inUse() || LateBeams.drawing()) {
            return;
        }
        // Beam alpha, dimmed by daylight for sky-exposed beams.
        float alpha = 0.18F * LightworksClientConfig.beamAlpha() * beam.brightness() / 15.0F
                * (1.0F - 0.5F * LightworksBeams.daylight() * beam.skyExposure());
        // Worked alpha: beamAlpha 1, brightness 15, full daylight and skyExposure 1 give 0.18 * 1
        // * 1 * 0.5 = 0.09. Zero length or zero alpha falls through to the original draw.
        if (beam.length() <= 0.0 || alpha <= 0.0F) {
            return;
        }
        // Side hint and reach are read only on the wide path; otherwise prepare gets null and 0.
        boolean wide = LightworksBeams.v110();
        double[] sides = null;
        float sideLen = 0;
        if (wide) {
            sides = beam.sideHint();
            sideLen = beam.sideReach();
        }
        LightworksBeams.Cache cache = LightworksBeams.prepare(duck, beam, lens, axis, LightworksBeams.NARROW_SPREAD,
                wide, sides, sideLen);
        // Without a cache, Lightworks draws the beam itself.
        if (cache == null) {
            return;
        }
        // Example: rgb 0xFF8000 gives 1.0, about 0.502 and 0.0 before mix.
        float r = LightworksBeams.mix(((rgb >> 16) & 0xFF) / 255.0F);
        float g = LightworksBeams.mix(((rgb >> 8) & 0xFF) / 255.0F);
        float b = LightworksBeams.mix((rgb & 0xFF) / 255.0F);
        // A SuperRenderTypeBuffer gets the beam in its late buffer, drawn without the clip matrix.
        boolean late = buffers instanceof SuperRenderTypeBuffer;
        VertexConsumer consumer = late
                ? ((SuperRenderTypeBuffer) buffers).getLateBuffer(BEAM)
                : buffers.getBuffer(BEAM);
        LightworksBeams.draw(cache, consumer, poseStack.last().pose(),
                late ? null : LightworksBeams.clipMatrix(), alpha, beam.preview(), r, g, b);
        // Cancelled only after the cached mesh was submitted, so every earlier return keeps the
        // original draw.
        ci.cancel();
    }
}
