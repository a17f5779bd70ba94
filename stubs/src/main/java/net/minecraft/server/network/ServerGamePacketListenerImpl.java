// Stand-in for the host class net.minecraft.server.network.ServerGamePacketListenerImpl: not rebuilt; only what the mod calls.
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

// A player's connection: the payload channels his client accepts, server-side moves of him, his abilities and the
// action-bar texts he is sent.
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final Set<Identifier> channels = new HashSet<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void addChannel(Identifier id) { channels.add(id); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }

    // Where the moves of him, his abilities and his action-bar texts are sent (his client); the stand-in game sets them.
    public Consumer<ServerPlayer> moves = p -> {};
    public Consumer<ServerPlayer> abilities = p -> {};
    public Consumer<Component> overlayMessages = m -> {};

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // The position is set at once, and no answer from the client is awaited; the game's
        // connection waits for the client to accept the teleport.
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
        moves.accept(player);
    }
}
