/*
 * Checks isInvisibleTo, a wrapper around an entity's invisibility check. For entity classes that
 * override isInvisibleTo, it calls the original operation. For plain entities it answers false
 * itself, but on the 256th such call it also runs the original to compare. A mismatch sets
 * disabled, and after that the original is always called.
 */
package com.example.createtickcontroller.client.xaero;

import static com.example.createtickcontroller.client.xaero.XaeroRadarFastPath.isInvisibleTo;
import static org.junit.jupiter.api.Assertions.*;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import org.junit.jupiter.api.Test;

class XaeroRadarFastPathTest {
    /**
     * Overrides isInvisibleTo, so the fast path must defer to the original.
     */
    static class Own extends Entity {
        Own() { super(null, null); }
        public boolean isInvisibleTo(Player player) { return true; }
    }

    @Test
    void answersPlainEntitiesAndTurnsOffOnMismatch() {
        int[] calls = {0};
        // The stub counts its calls and always answers true, so the sampled comparison against the
        // fast answer false is bound to mismatch.
        Operation<Boolean> original = args -> ++calls[0] > 0;
        Entity plain = new Entity(null, null);
        try {
            assertTrue(isInvisibleTo(new Own(), null, original));
            assertEquals(1, calls[0]);
            for (int i = 0; i < 255; i++) assertFalse(isInvisibleTo(plain, null, original));
            assertEquals(1, calls[0]);
            // The 256th plain call runs the original, sees true against false, and returns the
            // original's answer.
            assertTrue(isInvisibleTo(plain, null, original));
            assertTrue(XaeroRadarFastPath.disabled);
            // Once disabled, every call goes to the original, bringing the count to 3.
            assertTrue(isInvisibleTo(plain, null, original));
            assertEquals(3, calls[0]);
        } finally {
            // disabled is static, so it is cleared for other tests.
            XaeroRadarFastPath.disabled = false;
        }
    }
}
