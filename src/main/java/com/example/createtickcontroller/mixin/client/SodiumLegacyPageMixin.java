package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.SodiumLegacyPage;

import java.util.List;

import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Older Sodium options screen: {@link SodiumLegacyPage} is added after Sodium's own pages, as
 * {@code SodiumConfigIntegration} registers it with the newer config API.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.SodiumOptionsGUI", remap = false)
public abstract class SodiumLegacyPageMixin {

    @Shadow @Final private List<OptionPage> pages;

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void createTickController$addPage(CallbackInfo ci) {
        pages.add(SodiumLegacyPage.build());
    }
}
