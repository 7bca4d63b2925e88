/*
 * Tests TickControllerManager's tick gate and its setters. The gate is checked against game time,
 * position hash, global and type divisors and the default blacklist. The setters are checked for
 * clamping and for the sync packets they send to clients.
 */
package com.example.createtickcontroller;

import static com.example.createtickcontroller.TickControllerManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.network.TickDivisorSyncPacket;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TickControllerManagerTest {
    @AfterEach
    void reset() {
        resetAll();
    }

    @Test
    void gateFollowsGlobalAndTypeDivisorsAndTheBlacklist() {
        resetAll();
        // A stub level; each tick call advances game time by one.
        ServerLevel level = new ServerLevel(null, Level.OVERWORLD);
        level.tick(() -> true);
        level.tick(() -> true); // game time 2
        setGlobalTickDivisor(4); // posHash 10 -> offset 2: ticks at 2, 6, ...
        assertTrue(shouldTickType("MillstoneBlockEntity", level, 10));
        level.tick(() -> true); // game time 3
        assertFalse(shouldTickType("MillstoneBlockEntity", level, 10));
        // The gate lets a blacklisted type tick every game tick whatever the global divisor.
        assertTrue(shouldTickType("PackagerBlockEntity", level, 10)); // blacklisted by default
        setTypeTickDivisor("PackagerBlockEntity", 4);
        assertFalse(shouldTickType("PackagerBlockEntity", level, 10)); // a type divisor overrides it
        setTypeTickDivisor("DrillBlockEntity", 3);
        assertTrue(shouldTickType("DrillBlockEntity", level, 0)); // 3 % 3, not the global 4
        resetAll();
        // After a reset, the fast path is on and the gate lets every tick through.
        assertTrue(gateFastPath() && shouldTickType("MillstoneBlockEntity", level, 10));
    }

    @Test
    void settersClampAndResyncClients() {
        resetAll();
        PacketDistributor.SENT.clear();
        // Out-of-range values are clamped: 500 becomes 200, -3 becomes 1, and the type divisor 999
        // becomes 200.
        setGlobalTickDivisor(500);
        setGlobalSyncDivisor(-3);
        setTypeTickDivisor("DrillBlockEntity", 999);
        assertEquals(200, getGlobalTickDivisor());
        assertEquals(1, getGlobalSyncDivisor());
        // One sync packet per setter call; the third packet carries the state after all three.
        assertEquals(3, PacketDistributor.SENT.size());
        var p = (TickDivisorSyncPacket) PacketDistributor.SENT.get(2).payload();
        assertEquals(200, p.globalTickDivisor());
        assertEquals(Map.of("DrillBlockEntity", 200), p.typeDivisors());
        assertTrue(p.blacklist().contains("PackagerBlockEntity"));
        // The emergency overlay resyncs only when the effective divisor moves.
        setGlobalTickDivisor(5);
        // Raising the overlay to 3 sends one packet.
        setEmergencyOverlay(3);
        assertEquals(4, PacketDistributor.SENT.size());
        setEmergencyOverlay(300);
        // An overlay of 300 clamps the effective divisor to 200 while the manual divisor stays 5;
        // the packet carries the effective value.
        assertEquals(200, getEffectiveGlobalTickDivisor());
        assertEquals(5, getGlobalTickDivisor());
        assertEquals(200, ((TickDivisorSyncPacket) PacketDistributor.SENT.get(4).payload()).globalTickDivisor());
    }
}
