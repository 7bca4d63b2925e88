/*
 * Tests that AutoReconnect arms only for a disconnect reason matching the page text shared with
 * DisconnectReasonCleanerTest. It then checks that the countdown reports its first attempt and
 * that cancelling affects only the screen it was armed on.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class AutoReconnectTest {
    @Test
    void armsOnAWebPageReasonCountsDownAndCancels() {
        Screen screen = new Screen(Component.empty()) {};
        // Records a target to reconnect to; without it there would be nothing to arm.
        AutoReconnect.onStartConnecting(new ServerAddress(), null);
        // A plain timeout reason does not arm a reconnect.
        AutoReconnect.onDisconnectScreen(screen, Component.literal("Timed out"));
        assertFalse(AutoReconnect.isArmed(screen));
        AutoReconnect.onDisconnectScreen(screen, Component.literal(DisconnectReasonCleanerTest.PAGE));
        assertTrue(AutoReconnect.isArmed(screen));
        // The first tick returns true while the countdown has not yet shown anything.
        assertTrue(AutoReconnect.tick(screen, null)); // nothing shown yet
        // First attempt of five, two seconds away.
        assertArrayEquals(new Object[] {2, 1, 5}, ((TranslatableContents) AutoReconnect.armedReason().getContents()).getArgs());
        assertFalse(AutoReconnect.tick(screen, null));
        // Cancelling with a different screen leaves the armed screen untouched.
        AutoReconnect.cancel(new Screen(Component.empty()) {});
        assertTrue(AutoReconnect.isArmed(screen));
        AutoReconnect.cancel(screen);
        assertFalse(AutoReconnect.isArmed(screen));
        assertFalse(AutoReconnect.tick(screen, null));
    }
}
