package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.statue.StatueReplay;

import net.minecraft.client.renderer.blockentity.BannerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Banner patterns drawn during a statue capture (banners and shields worn by a statue) are
 * reported to {@link StatueReplay#onBannerPatterns}.
 */
@Mixin(BannerRenderer.class)
public abstract class StatueBannerPatternsMixin {

    @Inject(method = "renderPatterns", at = @At("HEAD"), require = 0)
    private static void createTickController$bannerPatterns(CallbackInfo ci) {
        StatueReplay.onBannerPatterns();
    }
}
