/*
 * Injects at the head of the static renderBulb. The only input it checks is behaviour.blockEntity,
 * which it passes to DetailDistanceCull. A true result cancels the whole bulb draw for that call.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelBehaviour;
import com.simibubi.create.content.logistics.factoryBoard.FactoryPanelRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the factory panel bulb when the detail distance cull hides the panel's block entity.
 */
@Mixin(value = FactoryPanelRenderer.class, remap = false)
public abstract class FactoryPanelRendererDetailMixin {

    /**
     * The full descriptor selects the renderBulb overload with exactly this argument list. With
     * require = 0, a changed signature turns the cull off instead of making loading fail.
     */
    @Inject(method = "renderBulb(Lcom/simibubi/create/content/logistics/factoryBoard/FactoryPanelBehaviour;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$skipFarBulb(FactoryPanelBehaviour behaviour, float partialTicks,
            PoseStack ms, MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // A null behaviour skips the check, and the bulb draws as usual.
        if (behaviour != null && DetailDistanceCull.createDetailHidden(behaviour.blockEntity)) {
            ci.cancel();
        }
    }
}
