// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener: not rebuilt; only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

public class ClientPacketListener {
    // Payload channels the server side of this connection accepts.
    public final Set<CustomPacketPayload.Type<?>> channels = new HashSet<>();
    // Commands sent to the server, in order.
    public final List<String> sentCommands = new ArrayList<>();

    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {}

    public void handleExplosion(ClientboundExplodePacket packet) {}

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    public void sendCommand(String command) {
        sentCommands.add(command);
    }
}
