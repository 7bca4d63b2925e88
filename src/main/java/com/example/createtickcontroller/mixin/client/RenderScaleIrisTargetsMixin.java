package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.upscale.UpscaleGpuTimer;
import com.example.createtickcontroller.client.upscale.UpscaleIrisTargetsMarker;
import com.example.createtickcontroller.client.upscale.Upscaler;

import net.irisshaders.iris.gl.texture.DepthBufferFormat;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Iris {@code RenderTargets} hooks for the upscaler. At {@code HEAD} of
 * {@code resizeIfNeeded}, when the depth texture id changes or {@link Upscaler#generation}
 * has moved since the last call, the cached depth buffer version is invalidated so Iris
 * treats its targets as stale. At {@code RETURN} the resize result is reported to
 * {@link UpscaleGpuTimer}.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.targets.RenderTargets", remap = false)
public abstract class RenderScaleIrisTargetsMixin implements UpscaleIrisTargetsMarker {

	/**
	 * Read at HEAD, while it still holds the previous texture id.
	 */
	@Shadow
	private int currentDepthTexture;
	@Shadow
	private int cachedDepthBufferVersion;

	/**
	 * Integer.MIN_VALUE marks "no generation seen yet". The first call adopts the current
	 * generation, so it only fires on a texture change.
	 */
	@Unique
	private int createTickController$generation = Integer.MIN_VALUE;

	/** HEAD - {@code currentDepthTexture} still holds the pre-call id while the args carry the new one. */
	@Inject(method = "resizeIfNeeded", at = @At("HEAD"), require = 1)
	private void createTickController$renderScaleDepth(int newDepthBufferVersion, int newDepthTextureId,
										   int newWidth, int newHeight, DepthBufferFormat newDepthFormat,
										   PackDirectives packDirectives,
										   CallbackInfoReturnable<Boolean> cir) {
		// The generation is read once so the comparison and the stored value agree.
		int gen = Upscaler.generation;
		if (createTickController$generation == Integer.MIN_VALUE)
			createTickController$generation = gen;

		// Fire on a new depth texture, or on an upscaler generation change that came
		// without one.
		if (currentDepthTexture != newDepthTextureId || createTickController$generation != gen) {
			// The generation is stored before the version is forced, so a later call fires again
			// only on a new change. ~v always differs from v, for example 5 becomes -6.
			createTickController$generation = gen;
			// Force a version mismatch so Iris does not treat the depth buffer as current.
			if (cachedDepthBufferVersion == newDepthBufferVersion)
				cachedDepthBufferVersion = ~newDepthBufferVersion;
			// Only counted while the GPU timer is on. The forced invalidation happens either way.
			if (UpscaleGpuTimer.on) UpscaleGpuTimer.irisForced();
		}
	}

	/** RETURN - counting only, behavior untouched. */
	@Inject(method = "resizeIfNeeded", at = @At("RETURN"), require = 0)
	private void createTickController$renderScaleResizeCount(int newDepthBufferVersion, int newDepthTextureId,
										   int newWidth, int newHeight, DepthBufferFormat newDepthFormat,
										   PackDirectives packDirectives,
										   CallbackInfoReturnable<Boolean> cir) {
		// getReturnValueZ reads the boolean result of resizeIfNeeded. With require = 0, a missing
		// RETURN hook only loses the count.
		if (UpscaleGpuTimer.on) UpscaleGpuTimer.irisResize(cir.getReturnValueZ());
	}


}
