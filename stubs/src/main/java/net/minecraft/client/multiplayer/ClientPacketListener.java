// Stand-in for the host class net.minecraft.client.multiplayer.ClientPacketListener: not rebuilt; only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

public class ClientPacketListener {
    // Payload channels the server side of this connection accepts.
    public final Set<CustomPacketPayload.Type<?>> channels = new HashSet<>();
    // Commands sent to the server, in order.
    public final List<String> sentCommands = new ArrayList<>();
    // The server end of the connection, which runs the commands (set when the world opens).
    public Consumer<String> toServer = command -> {};

    // The vehicle's riders become the listed entities.
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        Entity vehicle = level == null ? null : level.getEntity(packet.vehicle());
        if (vehicle == null) return;
        List<Entity> riders = new ArrayList<>();
        for (int id : packet.passengers()) {
            Entity rider = level.getEntity(id);
            if (rider != null) riders.add(rider);
        }
        for (Entity rider : vehicle.getPassengers()) if (!riders.contains(rider)) rider.stopRiding();
        for (Entity rider : riders) rider.startRiding(vehicle, true, false);
    }

    public void handleExplosion(ClientboundExplodePacket packet) {}

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type);
    }

    public void sendCommand(String command) {
        sentCommands.add(command);
        toServer.accept(command);
    }
}
