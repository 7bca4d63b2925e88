package com.example.createtickcontroller.network;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.TickControllerManager;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Handles custom packet registration and synchronization.
 *
 * <p>Uses NeoForge's RegisterPayloadHandlersEvent API.
 */
public class NetworkHandler {

  /** Register network payload handlers. */
  @SubscribeEvent
  public static void onRegisterPayloadHandlers(RegisterPayloadHandlersEvent event) {
    // Client and server must register under this same namespace, or the payload is not recognised.
    PayloadRegistrar registrar = event.registrar("createtickcontroller");

    // Register TickDivisorSyncPacket as clientbound
    registrar.playToClient(
        TickDivisorSyncPacket.TYPE,
        TickDivisorSyncPacket.STREAM_CODEC,
        (payload, context) ->
            TickDivisorSyncPacket.handle(payload, context));

    CreateTickController.LOGGER.info("Registered network packets");
  }

  /** Synchronize all tick divisor settings to all connected clients. */
  public static void syncToAllClients() {
    TickDivisorSyncPacket packet = createSyncPacket();
    // Reaches every connected player, so each one receives the same snapshot.
    PacketDistributor.sendToAllPlayers(packet);
    CreateTickController.LOGGER.debug("Synced tick divisors to all clients");
  }

  /**
   * Synchronize current settings to a single player.
   *
   * @param player the player to sync to
   */
  public static void syncToPlayer(ServerPlayer player) {
    TickDivisorSyncPacket packet = createSyncPacket();
    // Same contents as the broadcast, but sent only to this one player.
    PacketDistributor.sendToPlayer(player, packet);
    CreateTickController.LOGGER.debug(
        "Synced tick divisors to player: {}", player.getName().getString());
  }

  /**
   * Builds a new snapshot on each call; the blacklist goes into a new list rather than the
   * manager's own collection.
   */
  private static TickDivisorSyncPacket createSyncPacket() {
    return new TickDivisorSyncPacket(
        TickControllerManager.getEffectiveGlobalTickDivisor(),
        TickControllerManager.getGlobalSyncDivisor(),
        TickControllerManager.getAllTypeTickDivisors(),
        new ArrayList<>(TickControllerManager.getBlacklistedTypes()));
  }
}
