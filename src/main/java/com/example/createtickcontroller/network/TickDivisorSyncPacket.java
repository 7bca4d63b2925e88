/*
 * Carries the server's throttle settings to clients as one payload and replaces the client's copy
 * when it arrives. The codec's write and read must handle the fields in the same order: two
 * divisors, the type map as a count followed by name/divisor pairs, then the blacklist as a count
 * followed by names. handle defers the update to the client main thread, where
 * ClientTickManager.setDivisors takes all four values at once.
 */
package com.example.createtickcontroller.network;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.client.ClientTickManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Clientbound snapshot of the server's throttle settings: effective global tick divisor, sync
 * divisor, per-type divisors and blacklist. The client replaces its own state with it.
 */
public record TickDivisorSyncPacket(int globalTickDivisor, int globalSyncDivisor,
                                    Map<String, Integer> typeDivisors, List<String> blacklist)
        implements CustomPacketPayload {

    /**
     * Payload id under the mod namespace; type() returns it so the network layer can pair incoming
     * data with STREAM_CODEC and handle.
     */
    public static final CustomPacketPayload.Type<TickDivisorSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath(CreateTickController.MOD_ID, "tick_divisor_sync"));

    /**
     * Binds write and read; any field added to one must be added to the other at the same
     * position, or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TickDivisorSyncPacket> STREAM_CODEC =
            StreamCodec.of(TickDivisorSyncPacket::write, TickDivisorSyncPacket::read);

    @Override
    public CustomPacketPayload.Type<TickDivisorSyncPacket> type() {
        return TYPE;
    }

    private static void write(RegistryFriendlyByteBuf buf, TickDivisorSyncPacket p) {
        buf.writeVarInt(p.globalTickDivisor);
        buf.writeVarInt(p.globalSyncDivisor);
        // Each list is preceded by its size so read knows how many entries follow. The map's
        // iteration order is arbitrary, and read does not depend on it.
        buf.writeVarInt(p.typeDivisors.size());
        for (Map.Entry<String, Integer> e : p.typeDivisors.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeVarInt(e.getValue());
        }
        buf.writeVarInt(p.blacklist.size());
        for (String type : p.blacklist) buf.writeUtf(type);
    }

    private static TickDivisorSyncPacket read(RegistryFriendlyByteBuf buf) {
        int global = buf.readVarInt();
        int sync = buf.readVarInt();
        int n = buf.readVarInt();
        // Sized at twice the count so the default load factor does not force a resize while
        // filling; for example, 3 entries gives capacity 6.
        Map<String, Integer> types = new HashMap<>(n * 2);
        for (int i = 0; i < n; i++) types.put(buf.readUtf(), buf.readVarInt());
        int m = buf.readVarInt();
        List<String> blacklist = new ArrayList<>(m);
        for (int i = 0; i < m; i++) blacklist.add(buf.readUtf());
        return new TickDivisorSyncPacket(global, sync, types, blacklist);
    }

    /** Applies the settings on the client's main thread (clientbound only: never runs on a server). */
    public static void handle(TickDivisorSyncPacket packet, IPayloadContext context) {
        // The payload is decoded off the main thread, so the state change is queued onto the
        // client thread rather than applied here.
        context.enqueueWork(() -> ClientTickManager.setDivisors(packet.globalTickDivisor(),
                packet.globalSyncDivisor(), packet.typeDivisors(), packet.blacklist()));
    }
}
