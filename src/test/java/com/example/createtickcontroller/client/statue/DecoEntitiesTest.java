/*
 * Checks that isStatic rejects an armor stand that moved since the last tick, turned its head or
 * body, is playing its hurt animation, or was hit too recently. Each step clears the previous
 * difference so that exactly one condition fails at a time.
 */
package com.example.createtickcontroller.client.statue;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DecoEntitiesTest {
    /**
     * A ClientLevel subclass built from the overworld key alone gives the stand a level to live
     * in.
     */
    static class World extends ClientLevel {
        World() { super(Level.OVERWORLD); }
    }

    @Test
    void aStandThatMovedTurnedOrWasHitIsNotStatic() {
        ArmorStand stand = new ArmorStand(null, new World());
        stand.setPos(1, 0, 0);
        // Moved since the last tick.
        assertFalse(DecoEntities.isStatic(stand));
        // The old x now matches the new position, so the head yaw change is what fails.
        stand.xOld = 1;
        stand.setYRot(90);
        assertFalse(DecoEntities.isStatic(stand));
        // The head yaw is settled; the body yaw now differs from its previous value.
        stand.yRotO = 90;
        stand.yBodyRot = 45;
        assertFalse(DecoEntities.isStatic(stand));
        stand.yBodyRotO = 45;
        // The body is settled; a running hurt animation alone keeps the stand live.
        stand.hurtTime = 3;
        assertFalse(DecoEntities.isStatic(stand));
        stand.hurtTime = 0;
        // Hit at game time 0: still within the six quiet ticks.
        stand.lastHit = 0;
        assertFalse(DecoEntities.isStatic(stand));
    }
}
