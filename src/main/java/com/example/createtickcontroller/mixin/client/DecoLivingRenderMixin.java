/*
 * Hooks the shared LivingEntityRenderer.render at its start and hands only armor stands to
 * DecoEntities.onRender, together with the renderer and all render arguments. A true result
 * cancels the inherited render. Every other living entity passes through without any call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.DecoEntities;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The head of the armor stand and Straw Statue render (both are armor stands, and their renderers
 * render through this method): {@link DecoEntities#onRender} bakes or replays the static ones and
 * the live render is skipped when it drew.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class DecoLivingRenderMixin {

    /**
     * The injection lands in LivingEntityRenderer itself, so it runs for every renderer that
     * inherits this render, not only the armor stand ones.
     */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$decoRender(LivingEntity entity, float yaw, float pt, PoseStack ps,
                                                 MultiBufferSource buffer, int light, CallbackInfo ci) {
        // The instanceof test runs first and short-circuits, so onRender is never called for mobs
        // or players.
        if (entity instanceof ArmorStand && DecoEntities.onRender(this, entity, yaw, pt, ps, buffer, light)) ci.cancel();
    }
}
