package com.example.createtickcontroller.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/**
 * Retries a server after a disconnect whose reason looks like a web page. The address and server
 * data of the last connection are kept, and the disconnect screen counts down before reconnecting.
 */
public final class AutoReconnect {
    /** Delay before each attempt, in seconds. */
    private static final int[] DELAYS_S = {2, 5, 10, 20, 30};
    public static final int MAX_ATTEMPTS = DELAYS_S.length;
    /** After this long since the last attempt the retry count starts over. */
    private static final long RESET_AFTER_MS = 600_000L;

    private static ServerAddress lastAddress;
    private static ServerData lastData;
    private static int attempts;
    private static long lastAttemptMs;

    private static boolean reconnecting;

    private static Screen armedScreen;
    private static long deadlineMs;
    private static int shownSeconds = -1;

    private AutoReconnect() {
    }

    /** Called when a connection starts; remembers the target for a later retry. */
    public static void onStartConnecting(final ServerAddress address, final ServerData data) {
        lastAddress = address;
        lastData = data;
        // A connection started by tick() keeps its attempt count. Any other connection starts
        // again from zero.
        if (!reconnecting) attempts = 0;
        // A new connection disarms any countdown on an earlier disconnect screen.
        armedScreen = null;
    }

    /** Called for a disconnect screen. Arms a retry on it when the reason qualifies. */
    public static void onDisconnectScreen(final Screen screen, final Component reason) {
        if (!DisconnectReasonCleaner.enabled() || lastAddress == null || reason == null) return;

        final String text;
        try {
            text = reason.getString();
        } catch (final RuntimeException e) {
            return;
        }
        if (!DisconnectReasonCleaner.looksLikeWebPage(text)) return;

        final long now = System.currentTimeMillis();
        // Once ten minutes have passed since the last attempt, the count starts over.
        if (attempts > 0 && now - lastAttemptMs > RESET_AFTER_MS) attempts = 0;
        // After five attempts the screen is no longer armed.
        if (attempts >= MAX_ATTEMPTS) return;

        armedScreen = screen;
        // The delay is picked by attempt count, so the first wait is 2 s and the third is 10 s.
        deadlineMs = now + DELAYS_S[attempts] * 1000L;
        // Setting -1 forces the next tick to report a change, so the countdown text is drawn.
        shownSeconds = -1;
    }

    public static boolean isArmed(final Screen screen) {
        return screen != null && screen == armedScreen;
    }

    /** The reason line while the wait runs. */
    public static Component armedReason() {
        int secs = secondsLeft();
        // Records what is shown so that tick reports only when the seconds value differs.
        shownSeconds = secs;
        return Component.translatable("createtickcontroller.disconnect.reconnecting",
                secs, attempts + 1, MAX_ATTEMPTS);
    }

    /** Called once per tick. Returns true when the displayed seconds changed. */
    public static boolean tick(final Screen screen, final Screen parent) {
        if (!isArmed(screen)) return false;

        if (System.currentTimeMillis() >= deadlineMs) {
            // The screen is disarmed and the attempt counted before connecting, so this branch
            // runs once per deadline.
            armedScreen = null;
            attempts++;
            lastAttemptMs = System.currentTimeMillis();
            final Minecraft mc = Minecraft.getInstance();
            // The flag stays set only during this call, so onStartConnecting, if reached from it,
            // keeps the attempt count. finally clears it even when connecting throws.
            reconnecting = true;
            try {
                ConnectScreen.startConnecting(parent, mc, lastAddress, lastData, false, null);
            } finally {
                reconnecting = false;
            }
            return false;
        }

        return secondsLeft() != shownSeconds;
    }

    /** Leaving the dropped screen cancels the countdown. */
    public static void cancel(final Screen screen) {
        if (isArmed(screen)) armedScreen = null;
    }

    private static int secondsLeft() {
        // Rounds up and never goes below zero. For example, 1500 ms left shows 2, 1 ms shows 1,
        // and an overdue deadline shows 0.
        return (int) Math.max(0L, (deadlineMs - System.currentTimeMillis() + 999L) / 1000L);
    }
}
