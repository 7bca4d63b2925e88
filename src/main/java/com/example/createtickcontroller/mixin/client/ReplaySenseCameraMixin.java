package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.replay.BeReplay;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import net.minecraft.client.Camera;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Activity monitor - camera state. Observation only, never modifies any
 * return value: while capturing, calls {@link BeReplay#sense} to mark that
 * viewer-dependent state is being read.
 */
@Mixin(Camera.class)
public abstract class ReplaySenseCameraMixin {


	/**
	 * Each camera getter reports SENSE_CAMERA and returns its value unchanged. A getter that
	 * cannot be found only loses its own hook.
	 */
	@ModifyReturnValue(method = "rotation", at = @At("RETURN"), require = 0)
	private Quaternionf createTickController$senseRotation(Quaternionf q) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return q;
	}

	@ModifyReturnValue(method = "getLookVector", at = @At("RETURN"), require = 0)
	private Vector3f createTickController$senseLook(Vector3f v) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return v;
	}

	@ModifyReturnValue(method = "getUpVector", at = @At("RETURN"), require = 0)
	private Vector3f createTickController$senseUp(Vector3f v) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return v;
	}

	@ModifyReturnValue(method = "getLeftVector", at = @At("RETURN"), require = 0)
	private Vector3f createTickController$senseLeft(Vector3f v) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return v;
	}

	/**
	 * The angle getters are counted the same way as the vector getters.
	 */
	@ModifyReturnValue(method = "getXRot", at = @At("RETURN"), require = 0)
	private float createTickController$senseXRot(float r) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return r;
	}

	@ModifyReturnValue(method = "getYRot", at = @At("RETURN"), require = 0)
	private float createTickController$senseYRot(float r) {
		if (BeReplay.capturing) BeReplay.sense(BeReplay.SENSE_CAMERA);
		return r;
	}


}
