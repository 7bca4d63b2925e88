/*
 * Encodes a packet holding two ints, a type-to-divisor map and a name list that includes a
 * non-ASCII string. It expects decode to return an equal record, expects the buffer to be fully
 * consumed, and expects the payload id createtickcontroller:tick_divisor_sync.
 */
package com.example.createtickcontroller.network;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class TickDivisorSyncPacketTest {
    @Test
    void roundTripsThroughItsCodec() {
        var sent = new TickDivisorSyncPacket(4, 300, Map.of("BeltBlockEntity", 8, "Drill", 2),
                List.of("PumpBlockEntity", "é"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        TickDivisorSyncPacket.STREAM_CODEC.encode(buf, sent);
        assertEquals(sent, TickDivisorSyncPacket.STREAM_CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
        assertEquals("createtickcontroller:tick_divisor_sync", sent.type().id().toString());
    }
}
