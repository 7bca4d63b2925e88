/*
 * Checks the tick-divisor sync without a real connection. It registers NetworkHandler on a fresh
 * event bus and takes the clientbound handler for TickDivisorSyncPacket from the registration
 * event. It then changes settings through TickControllerManager, feeds the last sent packet to
 * that handler, and expects ClientTickManager to hold the same values.
 */
package com.example.createtickcontroller.network;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.client.ClientTickManager;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.junit.jupiter.api.Test;

class NetworkHandlerTest {
    @Test
    @SuppressWarnings("unchecked")
    void registeredHandlerAppliesTheSentSettingsOnTheClient() {
        IEventBus bus = BusBuilder.builder().build();
        bus.register(NetworkHandler.class);
        // Posting the event runs NetworkHandler's subscriber, which fills the event's registrars
        // that the lookup then reads.
        var handler = (IPayloadHandler<TickDivisorSyncPacket>) bus.post(new RegisterPayloadHandlersEvent())
                .getRegistrars().get(0).getClientbound().get(TickDivisorSyncPacket.TYPE);
        // This context has no player and runs enqueued work at once, so the handler's effects are
        // visible as soon as handle returns.
        IPayloadContext context = new IPayloadContext() {
            public Player player() { return null; }
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
        try {
            TickControllerManager.setGlobalTickDivisor(3);
            TickControllerManager.setTypeTickDivisor("DrillBlockEntity", 6);
            // PacketDistributor.SENT records every send. The last entry carries the settings after
            // both changes and must be addressed to all.
            var sent = PacketDistributor.SENT.get(PacketDistributor.SENT.size() - 1);
            assertEquals("all", sent.target());
            handler.handle((TickDivisorSyncPacket) sent.payload(), context);
            assertEquals(3, ClientTickManager.getGlobalTickDivisor());
            assertEquals(6, ClientTickManager.getDivisorForType("DrillBlockEntity"));
            assertEquals(1, ClientTickManager.getDivisorForType("PackagerBlockEntity")); // blacklisted
        } finally {
            // Both managers keep static state, so both are reset even when an assertion fails.
            TickControllerManager.resetAll();
            ClientTickManager.reset();
        }
    }
}
