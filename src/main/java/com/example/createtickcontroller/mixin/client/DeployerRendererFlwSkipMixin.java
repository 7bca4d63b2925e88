/*
 * Cancels the deployer renderer's item draw at its start when the deployer's item is drawn by a
 * GPU path. The decision combines two client config switches with the block entity's own report
 * through the MiscGpuItemsHolder interface mixed into it. A deployer entity without that interface
 * always keeps the CPU draw.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.MiscGpuItemsHolder;
import com.example.createtickcontroller.client.flw.MiscItemSkipHooks;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the deployer's held-item draw while its item is on the GPU. */
@Mixin(targets = "com.simibubi.create.content.kinetics.deployer.DeployerRenderer", remap = false)
public abstract class DeployerRendererFlwSkipMixin {

    /**
     * Targets renderItem by its full descriptor. With require = 0, a descriptor that does not
     * match leaves deployers drawing their item as usual.
     */
    @Inject(method = "renderItem(Lcom/simibubi/create/content/kinetics/deployer/DeployerBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipItemWhenOnGpu(DeployerBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Marked before any check, so the hook shows as live even when nothing is skipped.
        MiscItemSkipHooks.DEPLOYER.markLive();
        // All conditions must hold, checked in order. Turning off either the general item switch
        // or the misc switch restores the CPU draw even for deployers that report a GPU item.
        if (TickControllerClientConfig.flywheelItems
                && TickControllerClientConfig.flywheelItemsMisc
                && be instanceof MiscGpuItemsHolder h && h.createTickController$miscGpuItems()) {
            ci.cancel();
        }
    }
}
