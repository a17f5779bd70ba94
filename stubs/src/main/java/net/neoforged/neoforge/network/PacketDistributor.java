// Stand-in for the host class net.neoforged.neoforge.network.PacketDistributor: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.network;

import java.util.function.BiConsumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor {
    // Where server-to-client payloads go; the loader wires it to its connection.
    private static BiConsumer<ServerPlayer, CustomPacketPayload> sink = (player, payload) -> {};

    public static void setSink(BiConsumer<ServerPlayer, CustomPacketPayload> target) { sink = target; }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sink.accept(player, payload);
        for (CustomPacketPayload more : payloads) sink.accept(player, more);
    }
}
