package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueFastPaths;

import fuzs.strawstatues.world.entity.decoration.StrawStatue;

import java.util.Optional;

import net.minecraft.client.resources.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cache the static {@code getPlayerProfileTexture} result per statue.
 */
@Pseudo
@Mixin(targets = "fuzs.strawstatues.client.renderer.entity.StrawStatueRenderer", remap = false)
public abstract class StrawStatueSkinCacheMixin {

    @Inject(method = "getPlayerProfileTexture", at = @At("HEAD"), cancellable = true, require = 0)
    private static void createTickController$keptSkin(StrawStatue statue, CallbackInfoReturnable<Optional<PlayerSkin>> cir) {
        // Null means no cached value, so the original runs. An empty Optional is a cached result
        // and is returned as is.
        Optional<PlayerSkin> skin = StatueFastPaths.skinLookup(statue, statue.getProfile());
        if (skin != null) {
            cir.setReturnValue(skin);
        }
    }

    /**
     * Runs only when HEAD did not cancel, so only results the original computed are stored.
     */
    @Inject(method = "getPlayerProfileTexture", at = @At("RETURN"), require = 0)
    private static void createTickController$storeSkin(StrawStatue statue, CallbackInfoReturnable<Optional<PlayerSkin>> cir) {
        StatueFastPaths.skinResult(statue, cir.getReturnValue());
    }
}
