package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuSkipHook;
import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.flw.GpuPartsVisual;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the nozzle-bit draws (the partial-model buffers of {@code renderSafe}) while the spout's
 * parts are on the GPU; the fluids stay on the CPU.
 */
@Mixin(targets = "com.simibubi.create.content.fluids.spout.SpoutRenderer", remap = false)
public abstract class SpoutRendererFlwSkipMixin {

    private static final String RENDER_SAFE = "renderSafe(Lcom/simibubi/create/content/fluids/spout/SpoutBlockEntity;"
            + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    /** Decided at the head of each renderSafe; renderers run on the render thread only. */
    @Unique private boolean createTickController$bitsOnGpu;

    @Inject(method = RENDER_SAFE, at = @At("HEAD"), require = 0)
    private void createTickController$gate(SpoutBlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        createTickController$bitsOnGpu = GpuPartsVisual.enabled()
                && be instanceof GpuPartsHolder h && h.createTickController$gpuParts();
    }

    @WrapWithCondition(method = RENDER_SAFE,
            at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/render/SuperByteBuffer;"
                    + "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"),
            require = 0)
    private boolean createTickController$skipBitOnGpu(SuperByteBuffer bit, PoseStack ms, VertexConsumer consumer) {
        GpuCpuSkipHook.SPOUT_BITS.markLive();
        return !createTickController$bitsOnGpu;
    }
}
