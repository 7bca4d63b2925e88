/*
 * Reports each connection attempt made through ConnectScreen.startConnecting to AutoReconnect,
 * with the target address and its ServerData, before the method body runs.
 */
package com.example.createtickcontroller.mixin.client;

import com.example.createtickcontroller.client.AutoReconnect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the {@link ServerAddress}/{@link ServerData} of every connection started through
 * {@code ConnectScreen.startConnecting} to {@link AutoReconnect}.
 */
@Mixin(ConnectScreen.class)
public abstract class ConnectScreenRememberMixin {

	/**
	 * The handler's parameters must match startConnecting's for the injection to bind; with
	 * require = 0 a mismatch only drops the hook instead of stopping the load. The quickPlay and
	 * transfer arguments are received but not passed on.
	 */
	@Inject(
			method = "startConnecting",
			at = @At("HEAD"),
			require = 0
	)
	private static void createTickController$remember(Screen parent, Minecraft mc, ServerAddress address,
													   ServerData data, boolean quickPlay, TransferState transfer,
													   CallbackInfo ci) {
		AutoReconnect.onStartConnecting(address, data);
	}
}
