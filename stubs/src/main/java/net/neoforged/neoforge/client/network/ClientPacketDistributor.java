// Stand-in for the host class net.neoforged.neoforge.client.network.ClientPacketDistributor: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.client.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketDistributor {
    // Where client-to-server payloads go; the loader wires it to its connection.
    private static Consumer<CustomPacketPayload> sink = payload -> {};

    public static void setSink(Consumer<CustomPacketPayload> target) { sink = target; }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.accept(payload);
        for (CustomPacketPayload more : payloads) sink.accept(more);
    }
}
