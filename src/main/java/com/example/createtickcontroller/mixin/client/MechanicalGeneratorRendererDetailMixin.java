/*
 * Stops the mechanical generator renderer from drawing its side items while DetailDistanceCull
 * reports Create detail as hidden; the target class is optional, and the hook is dropped if the
 * method is absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.createcobblestone.neoforge.blocks.MechanicalGeneratorRenderer", remap = false)
public abstract class MechanicalGeneratorRendererDetailMixin {

    @Inject(method = "renderOnSides(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/createcobblestone/neoforge/blocks/MechanicalGeneratorBlockEntity;Lnet/minecraft/world/item/ItemStack;I[Lnet/minecraft/world/phys/Vec3;[Lnet/minecraft/core/BlockPos;)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipFarSideItems(final CallbackInfo ci) {
        // Cancelling at HEAD skips renderOnSides completely for this call; otherwise the renderer
        // draws its side items as normal.
        if (DetailDistanceCull.createDetailHidden()) {
            ci.cancel();
        }
    }
}
