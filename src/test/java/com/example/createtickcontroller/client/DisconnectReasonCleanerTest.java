/*
 * Checks that DisconnectReasonCleaner turns an HTML error page into a translatable message
 * carrying the page title, cuts very long reasons, and returns ordinary short reasons untouched.
 */
package com.example.createtickcontroller.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;

class DisconnectReasonCleanerTest {
    /**
     * The title holds a double space and a newline, which come out as single spaces in the message
     * argument; the 60-character body only pads the page.
     */
    static final String PAGE = "<html><head><title>502  Bad\nGateway</title></head><body>" + "x".repeat(60) + "</body></html>";

    @Test
    void webPagesBecomeAShortMessageAndLongReasonsAreCut() {
        TranslatableContents page = (TranslatableContents) DisconnectReasonCleaner.clean(Component.literal(PAGE)).getContents();
        assertEquals("createtickcontroller.disconnect.web_error_titled", page.getKey());
        assertArrayEquals(new Object[] {"502 Bad Gateway"}, page.getArgs());
        // A 1000-character reason keeps its first 900 characters followed by a cut marker.
        assertEquals("a".repeat(900) + " [...]", DisconnectReasonCleaner.clean(Component.literal("a".repeat(1000))).getString());
        Component plain = Component.literal("Server closed");
        // assertSame: a short plain reason comes back as the very same instance.
        assertSame(plain, DisconnectReasonCleaner.clean(plain));
    }
}
