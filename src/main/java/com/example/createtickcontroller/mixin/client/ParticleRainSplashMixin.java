package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.ParticleFastPaths;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Rain-splash gate - wraps the {@code level.addParticle} call inside {@code LevelRenderer.tickRain}.
 *
 * <ul>
 * <li>non-rain particles from the same call site pass through untouched</li>
 * <li>rain splashes are thinned to one in {@code rainSplashThinning} attempts</li>
 * <li>when {@code particleFastPaths} is on, the splashes that pass run with
 * {@link ParticleFastPaths#spawningRainSplash} set for the duration of the call, restoring the
 * previous value afterwards so nested calls keep their own state</li>
 * </ul>
 */
@Mixin(LevelRenderer.class)
public abstract class ParticleRainSplashMixin {


	/** Counts every rain-splash attempt seen inside {@code tickRain}, for thinning. */
	@Unique
	private int createTickController$splashCounter;


	/**
	 * With require = 0 the mixin loads even if this addParticle call is not found in tickRain;
	 * thinning and the fast-path flag then have no effect.
	 */
	@WrapOperation(method = "tickRain",
		at = @At(value = "INVOKE",
			target = "Lnet/minecraft/client/multiplayer/ClientLevel;addParticle(Lnet/minecraft/core/particles/ParticleOptions;DDDDDD)V"),
		require = 0)
	private void createTickController$splash(ClientLevel level, net.minecraft.core.particles.ParticleOptions options,
								double x, double y, double z, double xd, double yd, double zd,
								Operation<Void> original) {
		// Only ever gate actual rain splashes; other particles spawned through this
		// call site pass through untouched.
		if (options != ParticleTypes.RAIN) {
			original.call(level, options, x, y, z, xd, yd, zd);
			return;
		}

		int thinning = TickControllerClientConfig.rainSplashThinning;
		// A thinning of 0 or 1 turns thinning off, and the check also avoids a % 0. With 3,
		// attempts 0, 3 and 6 pass. After the int wraps, the remainder goes negative but still
		// reaches zero at multiples of thinning.
		if (thinning > 1 && createTickController$splashCounter++ % thinning != 0)
			return;

		// Splashes that pass thinning are spawned normally when fast paths are off, so the flag is
		// never touched.
		if (!TickControllerClientConfig.particleFastPaths) {
			original.call(level, options, x, y, z, xd, yd, zd);
			return;
		}

		// Keep the caller's value so a nested splash restores it rather than clearing it.
		boolean outer = ParticleFastPaths.spawningRainSplash;
		ParticleFastPaths.spawningRainSplash = true;
		try {
			original.call(level, options, x, y, z, xd, yd, zd);
		} finally {
			// The flag is restored in finally, so an exception from addParticle cannot leave it
			// set for later particles.
			ParticleFastPaths.spawningRainSplash = outer;
		}
	}


}
