/*
 * Stops the limited barrel renderer from drawing its item counts while DetailDistanceCull reports
 * Create detail as hidden; the target is optional, and the hook is dropped if the method is
 * absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.DetailDistanceCull;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.p3pp3rf1y.sophisticatedstorage.client.render.LimitedBarrelRenderer", remap = false)
public abstract class LimitedBarrelRendererDetailMixin {

    @Inject(method = "renderItemCounts(Lnet/p3pp3rf1y/sophisticatedstorage/block/LimitedBarrelBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ZLnet/minecraft/core/Direction;Lnet/p3pp3rf1y/sophisticatedstorage/block/VerticalFacing;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipFarCounts(final CallbackInfo ci) {
        // Cancelling at HEAD skips the whole count pass for this call; when the check is false the
        // renderer draws as usual.
        if (DetailDistanceCull.createDetailHidden()) {
            ci.cancel();
        }
    }
}
