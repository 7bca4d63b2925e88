/*
 * Tests two TickControllerManager hooks with stub block entities: deferred sync sends, and fluid
 * transfer compensation. The deferred-sync test shows that repeated requests collapse into one
 * send on the entity's due tick, and that a removed entity is never sent. The compensation test
 * traces how the pump divisor and the cap set the value.
 */
package com.example.createtickcontroller;

import static com.example.createtickcontroller.TickControllerManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.simibubi.create.foundation.blockEntity.SyncedBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TickControllerManagerHooksTest {
    @AfterEach
    void reset() {
        resetAll();
    }

    /**
     * An anonymous subclass that counts sendData calls in sent[0] instead of sending, placed at
     * (x, 64, 3) in a stub overworld.
     */
    private static SyncedBlockEntity counting(int[] sent, int x) {
        SyncedBlockEntity be = new SyncedBlockEntity(null, new BlockPos(x, 64, 3), null) {
            @Override public void sendData() { sent[0]++; }
        };
        be.setLevel(new ServerLevel(null, Level.OVERWORLD));
        return be;
    }

    @Test
    void deferredSyncIsSentOnItsDueTickAndNotBefore() {
        resetAll();
        // With sync divisor 5, each position is due once every 5 ticks.
        setGlobalSyncDivisor(5);
        int[] sent = {0}, dropped = {0};
        SyncedBlockEntity be = counting(sent, 1);
        SyncedBlockEntity removed = counting(dropped, 2);
        // Removed before it is queued, so its sync must be dropped instead of sent.
        removed.setRemoved();
        long posHash = be.getBlockPos().asLong();
        queuePendingSync(be);
        queuePendingSync(be); // one send covers repeated requests
        queuePendingSync(removed);
        boolean seenDue = false;
        // Within one 5-tick period the position becomes due exactly once; up to then no send
        // happens, and on that tick exactly one does.
        for (int i = 0; i < 5 && !seenDue; i++) {
            serverTick();
            seenDue = shouldSync(posHash);
            assertEquals(seenDue ? 1 : 0, sent[0], "tick " + getTickCounter());
        }
        assertTrue(seenDue);
        // Six more ticks pass beyond the next due tick, yet no second send happens, so the queue
        // emptied on the first.
        for (int i = 0; i < 6; i++) serverTick();
        assertEquals(1, sent[0]);
        assertEquals(0, dropped[0]);
    }

    @Test
    void fluidCompensationFollowsThePumpDivisorUpToTheCap() {
        // The config is saved here and restored in finally, since other tests read the same static
        // fields.
        boolean on = TickControllerConfig.fluidCompensation;
        int cap = TickControllerConfig.fluidCompensationCap;
        try {
            TickControllerConfig.fluidCompensation = true;
            TickControllerConfig.fluidCompensationCap = 4;
            resetAll();
            assertEquals(1, getFluidTransferCompensation());
            // The compensation follows the divisor up to the cap: 3 stays 3, and 10 is cut to 4.
            setGlobalTickDivisor(3);
            assertEquals(3, getFluidTransferCompensation());
            setGlobalTickDivisor(10);
            assertEquals(4, getFluidTransferCompensation());
            // A PumpBlockEntity type divisor of 2 takes over from the global 10.
            setTypeTickDivisor("PumpBlockEntity", 2);
            assertEquals(2, getFluidTransferCompensation());
            TickControllerConfig.fluidCompensation = false;
            assertEquals(1, getFluidTransferCompensation());
        } finally {
            TickControllerConfig.fluidCompensation = on;
            TickControllerConfig.fluidCompensationCap = cap;
        }
    }
}
