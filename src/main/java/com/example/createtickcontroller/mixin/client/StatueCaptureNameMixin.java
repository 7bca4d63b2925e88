package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueBake;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * {@code EntityRenderer.render} is the name-tag path. During a statue capture it is reported and
 * left out: the bake and the replay draw the name tag live afterwards.
 */
@Mixin(EntityRenderer.class)
public abstract class StatueCaptureNameMixin {

    @Inject(method = "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$captureName(CallbackInfo ci) {
        if (StatueBake.capturing) {
            StatueBake.nameHookSeen = true;
            ci.cancel();
        }
    }
}
