// Stand-in for NeoForge's PayloadRegistrar: keeps the payload types registered and their handlers.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> clientbound = new LinkedHashMap<>();

    /**
     * The version string is ignored in this stub.
     */
    public PayloadRegistrar(String version) {}

    public Map<CustomPacketPayload.Type<?>, IPayloadHandler<?>> getClientbound() { return clientbound; }

    /**
     * The codec is ignored here and only the handler is kept, keyed by type; NeoForge registers
     * both.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        clientbound.put(type, handler);
        return this;
    }
}
