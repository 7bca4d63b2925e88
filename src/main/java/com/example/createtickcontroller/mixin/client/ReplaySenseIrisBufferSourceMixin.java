/*
 * Hooks the return of the Iris batched buffer source's getBuffer so that each buffer request made
 * while BeReplay is capturing and not forwarding is reported through BeReplay.sense. The returned
 * consumer is passed back unchanged.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Iris 批渲染旁路：在 FullyBufferedMultiBufferSource.getBuffer 返回处记一次 sense，
 * 使批后端发起的缓冲请求在捕获期间（非转发时）也能被感知。
 *
 * <p>Pseudo + require=0：类不存在则静默跳过。
 */
@Pseudo
@Mixin(targets = "net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource",
        remap = false)
public abstract class ReplaySenseIrisBufferSourceMixin {

    @ModifyReturnValue(method = "getBuffer", at = @At("RETURN"), require = 0)
    private VertexConsumer createTickController$senseSideChannel(VertexConsumer original) {
        // Requests made while forwarding are excluded, so only requests raised outside forwarding
        // during capture are sensed.
        if (BeReplay.capturing && !BeReplay.forwarding) {
            BeReplay.sense(BeReplay.SENSE_IMMEDIATE); // sideChannel 标记
        }
        return original;
    }
}
