package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Activity monitor - immediate-mode buffer source handing out a consumer.
 * Observation only, the returned consumer is unchanged. While capturing,
 * every {@code getBuffer} call that is not {@link BeReplay#forwarding}
 * is reported to {@link BeReplay#sense}.
 */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class ReplaySenseBufferSourceMixin {


	/**
	 * Each reported getBuffer sets SENSE_IMMEDIATE, where camera reads set SENSE_CAMERA and frustum
	 * checks SENSE_FRUSTUM. Calls made while forwarding is set are not reported.
	 */
	@ModifyReturnValue(method = "getBuffer", at = @At("RETURN"), require = 0)
	private VertexConsumer createTickController$senseSideChannel(VertexConsumer consumer) {
		if (BeReplay.capturing && !BeReplay.forwarding)
			BeReplay.sense(BeReplay.SENSE_IMMEDIATE);
		return consumer;
	}


}
