// Stand-in for the host class net.neoforged.neoforge.network.registration.PayloadRegistrar: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

// Records each payload type with its codec, handler and direction into the map it was given.
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;
    private final Map<Identifier, Registration<?>> registrations;

    public PayloadRegistrar(String version, boolean optional, Map<Identifier, Registration<?>> registrations) {
        this.version = version;
        this.optional = optional;
        this.registrations = registrations;
    }

    /**
     * Only optional() is offered; NeoForge's registrar also has versioned and executesOn.
     */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true, registrations);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, PacketFlow.SERVERBOUND, version, optional));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, PacketFlow.CLIENTBOUND, version, optional));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (registrations.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow,
            String version, boolean optional) {
        @SuppressWarnings("unchecked")
        public void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }
}
