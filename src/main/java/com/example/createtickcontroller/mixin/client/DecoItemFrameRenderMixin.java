/*
 * Offers every item frame render to DecoEntities.onRender at its start, passing the renderer
 * itself along with yaw, partial tick, pose stack, buffers and light. A true result cancels
 * vanilla's render for that frame. A false one lets it run exactly as before.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.DecoEntities;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.ItemFrameRenderer;
import net.minecraft.world.entity.decoration.ItemFrame;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The head of the item frame render: {@link DecoEntities#onRender} bakes or replays a static one and
 * the live render is skipped when it drew.
 */
@Mixin(ItemFrameRenderer.class)
public abstract class DecoItemFrameRenderMixin {

    @Inject(method = "render(Lnet/minecraft/world/entity/decoration/ItemFrame;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$decoRender(ItemFrame entity, float yaw, float pt, PoseStack ps,
                                                 MultiBufferSource buffer, int light, CallbackInfo ci) {
        // this is the ItemFrameRenderer the mixin is applied to, so onRender receives the renderer
        // for this entity type along with the entity.
        if (DecoEntities.onRender(this, entity, yaw, pt, ps, buffer, light)) ci.cancel();
    }
}
