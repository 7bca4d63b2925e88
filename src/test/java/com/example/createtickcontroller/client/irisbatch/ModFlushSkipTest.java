/*
 * Checks that shouldSkip is true only while the static enabled flag is set, and only for
 * FullyBufferedMultiBufferSource instances. It holds for any instance, not just the first one
 * seen, while plain objects and null are never skipped.
 */
package com.example.createtickcontroller.client.irisbatch;

import static org.junit.jupiter.api.Assertions.*;

import net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource;
import org.junit.jupiter.api.Test;

class ModFlushSkipTest {
    @Test
    void skipsOnlyIrisBufferFlushesWhileEnabled() {
        Object iris = new FullyBufferedMultiBufferSource();
        // The flag is off by default, so nothing is skipped.
        assertFalse(ModFlushSkip.shouldSkip(iris));
        ModFlushSkip.enabled = true;
        try {
            assertTrue(ModFlushSkip.shouldSkip(iris));
            assertTrue(ModFlushSkip.shouldSkip(new FullyBufferedMultiBufferSource()));
            assertFalse(ModFlushSkip.shouldSkip(new Object()));
            assertFalse(ModFlushSkip.shouldSkip(null));
        } finally {
            // The flag is global, so it is cleared even if an assertion fails.
            ModFlushSkip.enabled = false;
        }
    }
}
