/*
 * Gates the fermenter renderer's partial-model draws with a flag set once per renderSafe call. The
 * HEAD injection decides whether this fermenter's gauges are on the GPU. Each
 * SuperByteBuffer.renderInto call inside the same renderSafe is then either run or dropped by that
 * flag. The order holds because the flag is written at the method's start, before any draw it
 * gates. @Pseudo lets the mixin load when that mod's class is absent.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.flw.GpuCpuSkipHook;
import com.example.createtickcontroller.client.flw.GpuPartsHolder;
import com.example.createtickcontroller.client.flw.GpuPartsVisual;
import com.llamalad7.mixinextras.injector.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Create Diesel Generators: skips the fermenter's gauge draws (the partial-model buffers of
 * {@code renderSafe}) while the controller's gauges are on the GPU.
 */
@Pseudo
@Mixin(targets = "com.jesz.createdieselgenerators.content.bulk_fermenter.BulkFermenterRenderer", remap = false)
public abstract class BulkFermenterRendererFlwSkipMixin {

    /**
     * One shared descriptor, so both injections target the same renderSafe overload and cannot
     * drift apart.
     */
    private static final String RENDER_SAFE = "renderSafe(Lcom/jesz/createdieselgenerators/content/bulk_fermenter/"
            + "BulkFermenterBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V";

    /** Decided at the head of each renderSafe; renderers run on the render thread only. */
    @Unique private boolean createTickController$gaugesOnGpu;

    @Inject(method = RENDER_SAFE, at = @At("HEAD"), require = 0)
    private void createTickController$gate(@Coerce BlockEntity be, float partialTicks, PoseStack ms,
            MultiBufferSource buffer, int light, int overlay, CallbackInfo ci) {
        // Recomputed on every call and never carried over. A fermenter whose GPU parts go away
        // draws on the CPU from its next frame, and an entity without GpuPartsHolder always yields
        // false.
        createTickController$gaugesOnGpu = GpuPartsVisual.enabled()
                && be instanceof GpuPartsHolder h && h.createTickController$gpuParts();
    }

    /**
     * Wraps every renderInto call in renderSafe, not a chosen one. All of them are skipped or kept
     * together according to the single flag.
     */
    @WrapWithCondition(method = RENDER_SAFE,
            at = @At(value = "INVOKE", target = "Lnet/createmod/catnip/render/SuperByteBuffer;"
                    + "renderInto(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"),
            require = 0)
    private boolean createTickController$skipGaugeOnGpu(SuperByteBuffer part, PoseStack ms, VertexConsumer consumer) {
        // Marked on each wrapped call whatever the flag says, so the hook reports live whenever a
        // draw site is reached.
        GpuCpuSkipHook.FERMENTER.markLive();
        // False drops this renderInto call; true lets it run unchanged.
        return !createTickController$gaugesOnGpu;
    }
}
