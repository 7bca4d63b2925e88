/*
 * Swaps every String.matches call in the listed AmbientSounds classes for a cached matcher.
 * @Pseudo lets the mixin name classes that may be absent, so it applies only where AmbientSounds
 * is installed.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.AmbientSoundsCaches;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * AmbientSounds: the {@code String.matches} calls of its biome and dimension conditions go
 * through {@link AmbientSoundsCaches#matches}, which compiles each pattern once.
 */
@Pseudo
@Mixin(targets = {"team.creative.ambientsounds.condition.AmbientCondition",
        "team.creative.ambientsounds.condition.BiomeCondition",
        "team.creative.ambientsounds.environment.BiomeEnvironment$BiomeArea",
        "team.creative.ambientsounds.dimension.AmbientDimension"}, remap = false)
public abstract class AmbientSoundsMatchesMixin {

    // method = "*" covers every method of each target. With require = 0, a class with no such call
    // does not stop loading.
    @Redirect(method = "*", at = @At(value = "INVOKE", target = "Ljava/lang/String;matches(Ljava/lang/String;)Z"),
            require = 0)
    private static boolean createTickController$matches(String input, String regex) {
        // The original receiver becomes the first parameter, so input is the string tested and
        // regex the pattern, in the same roles as in String.matches.
        return AmbientSoundsCaches.matches(input, regex);
    }
}
