package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBodyReplay;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The body model draw of {@code LivingEntityRenderer.render}: {@link StatueBodyReplay#begin}
 * re-sends a statue's unchanged body bytes (DONE skips the draw) or captures the live draw, which
 * {@link StatueBodyReplay#captureEnd} closes, with false when the draw threw.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class StatueBodyReplayMixin {

    @WrapOperation(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"),
            require = 0)
    private void createTickController$bodyReplay(EntityModel<?> model, PoseStack ps, VertexConsumer vc, int light, int overlay,
                                                 int color, Operation<Void> original, @Local(argsOnly = true) LivingEntity entity) {
        int r = StatueBodyReplay.begin(entity, model, ps, vc, light, overlay, color);
        if (r == StatueBodyReplay.DONE) return;
        if (r != StatueBodyReplay.CAPTURE) {
            original.call(model, ps, vc, light, overlay, color);
            return;
        }
        boolean completed = false;
        try {
            original.call(model, ps, vc, light, overlay, color);
            completed = true;
        } finally {
            StatueBodyReplay.captureEnd(completed);
        }
    }
}
