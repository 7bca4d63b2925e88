// Stand-in for NeoForge's PacketDistributor: records every payload sent (no network here).
package net.neoforged.neoforge.network;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    /** A sent payload; target is "player" (with the player) or "all". */
    public record Sent(String target, ServerPlayer player, CustomPacketPayload payload) {}

    public static final List<Sent> SENT = new CopyOnWriteArrayList<>();

    private PacketDistributor() {}

    private static void record(String target, ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload[] more) {
        SENT.add(new Sent(target, player, payload));
        for (CustomPacketPayload p : more) SENT.add(new Sent(target, player, p));
    }

    /**
     * Nothing goes over the network in this stub: each payload is appended to SENT with its
     * target, where NeoForge would send it.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("player", player, payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        record("all", null, payload, payloads);
    }
}
