/*
 * Cancels Create's SawRenderer.renderBlade at its head when the saw block entity reports that its
 * parts are drawn as Flywheel GPU parts, so the blade is not drawn again on the CPU path. The
 * SAW_BLADE skip hook is marked live first. Cancelling then requires GpuPartsVisual to be enabled
 * and the block entity to implement GpuPartsHolder.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuSkipHook;
import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.flw.GpuPartsVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawRenderer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SawRenderer.class, remap = false)
public abstract class SawBladeFlwSkipMixin {

    /**
 * 锯片由 Flywheel GPU 部件渲染时，跳过 CPU 侧的 renderBlade。
 */
    @Inject(
            method = "renderBlade(Lcom/simibubi/create/content/kinetics/saw/SawBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void createTickController$skipBladeOnGpu(SawBlockEntity be, PoseStack ms,
 MultiBufferSource buffer,
                                                     int light,
                                                     CallbackInfo ci) {
        // markLive runs before any check, so the hook is recorded as having fired even when
        // nothing is skipped.
        GpuCpuSkipHook.SAW_BLADE.markLive();
        if (!GpuPartsVisual.enabled()) return;
        if (!(be instanceof GpuPartsHolder h)) return;
        if (h.createTickController$gpuParts()) ci.cancel();
    }
}
