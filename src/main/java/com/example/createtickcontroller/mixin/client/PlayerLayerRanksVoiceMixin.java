package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.PlayerLayerVoiceFlagsCache;
import com.example.createtickcontroller.config.TickControllerClientConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code com.ranks} {@code NameplateRenderer.render} - wraps its {@code VoiceState.flags(UUID)}
 * call with {@link PlayerLayerVoiceFlagsCache} so the voice state is not polled uncached on
 * every render.
 *
 * <p>The targeted class lives in an optional client-only third-party mod, so this mixin is
 * {@code @Pseudo} + class-name targets and the injection sets {@code require = 0}: on a load
 * where {@code com.ranks} isn't present, the mixin is simply skipped rather than failing startup.
 */
@Pseudo
@Mixin(targets = "com.ranks.client.NameplateRenderer", remap = false)
public abstract class PlayerLayerRanksVoiceMixin {


	/** The voice-state poll for the nameplate; served from the cache when third-party fixes are on. */
	@WrapOperation(method = "render", require = 0,
		at = @At(value = "INVOKE", target = "Lcom/ranks/client/voice/VoiceState;flags(Ljava/util/UUID;)I"))
	private static int createTickController$cachedVoiceFlags(UUID player, Operation<Integer> original) {
		// With third-party fixes off, the voice state is polled directly on every call, exactly as
		// before.
		if (!TickControllerClientConfig.thirdPartyTickFixes) return original.call(player);
		// The cache gets the original operation so it can make the real poll itself whenever it
		// needs a fresh value.
		return PlayerLayerVoiceFlagsCache.flags(player, original);
	}


}
