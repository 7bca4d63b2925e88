package com.example.createtickcontroller.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Duck interface exposing the light data of a Lightworks tint emitter.
 */
public interface LightworksTintDuck {
	long ctc$lwVersion();

	boolean ctc$lwOnVehicle();

	int ctc$lwFaces();

	float[] ctc$lwCorners();

	byte[] ctc$lwFaceSides();

	long[] ctc$lwFacePositions();

	double ctc$lwOriginX();

	double ctc$lwOriginY();

	double ctc$lwOriginZ();

	/**
	 * Camera of the current frame, set through ctc$lwSetFrameCamera.
	 */
	Vec3 ctc$lwFrameCamera();

	Matrix4f ctc$lwFramePose();

	void ctc$lwSetFrameCamera(Vec3 camera);

	boolean ctc$lwFrameShown();

	boolean ctc$lwBrightens();

	float ctc$lwStrength();

	float ctc$lwSkyExposure();

	/**
	 * Red, green and blue components of the light colour.
	 */
	float ctc$lwRed();

	float ctc$lwGreen();

	float ctc$lwBlue();

	/**
	 * Draws this light's spot onto the given consumer with the given pose.
	 */
	void ctc$lwDrawSpot(VertexConsumer consumer,
							Matrix4f pose,
							float shift,
							boolean noCombine);
}
