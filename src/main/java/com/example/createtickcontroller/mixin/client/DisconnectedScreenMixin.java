/*
 * Hooks the disconnected screen in three places: the reason read during init, the screen's tick,
 * and its removal. During init the raw reason first goes to AutoReconnect. The text shown is then
 * either the armed countdown text or the cleaned reason. tick lets AutoReconnect advance with the
 * screen's parent and rebuilds widgets when asked. removed cancels, so a closed screen leaves no
 * countdown behind.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.AutoReconnect;
import com.example.createtickcontroller.client.DisconnectReasonCleaner;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * {@code DisconnectedScreen}: the reason it shows is cleaned by {@link DisconnectReasonCleaner};
 * building the screen arms {@link AutoReconnect} (the raw reason decides), and while armed the
 * countdown replaces the reason. The screen ticks the countdown and cancels it when removed.
 */
@Mixin(DisconnectedScreen.class)
public abstract class DisconnectedScreenMixin extends Screen {

    /**
     * Shadows vanilla's parent screen so tick can hand it to AutoReconnect.
     */
    @Shadow @Final private Screen parent;

    protected DisconnectedScreenMixin(Component title) {
        super(title);
    }

    @ModifyExpressionValue(method = "init", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/DisconnectionDetails;reason()Lnet/minecraft/network/chat/Component;"),
            require = 0)
    private Component createTickController$reason(Component reason) {
        // A rebuild of an armed screen must not restart its countdown.
        if (!AutoReconnect.isArmed(this)) {
            AutoReconnect.onDisconnectScreen(this, reason);
        }
        // isArmed is checked again after the arming call, so a screen armed just now shows the
        // countdown on its very first build. The raw reason is only cleaned when no countdown
        // replaces it.
        return AutoReconnect.isArmed(this) ? AutoReconnect.armedReason() : DisconnectReasonCleaner.clean(reason);
    }

    @Override
    public void tick() {
        // Vanilla's tick runs before the countdown advances, so any rebuild below happens after
        // the screen's own per-tick work.
        super.tick();
        // The countdown text is rebuilt when its seconds change.
        if (AutoReconnect.tick(this, parent)) {
            rebuildWidgets();
        }
    }

    @Override
    public void removed() {
        super.removed();
        // Called after super.removed(), so the countdown lives exactly as long as this screen is
        // shown.
        AutoReconnect.cancel(this);
    }
}
