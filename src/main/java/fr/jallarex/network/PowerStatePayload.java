/*
 * Wraps a single PowerState with no entity id, since it concerns the sender; on the server
 * JallaRexNetwork.handle passes it with the player it came from to ServerPowerStates.onPowerState.
 * Its bytes are exactly those of PowerState.write, shared by the ModPayload methods and
 * STREAM_CODEC.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A player's own power state. */
public record PowerStatePayload(PowerState state) implements ModPayload, CustomPacketPayload {

    public static final Identifier ID = JallaRex.id("power_state");

    @Override
    public Identifier payloadId() {
        return ID;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        // No length or prefix is added, so read relies on PowerState.read consuming exactly what
        // this wrote.
        state.write(buf);
    }

    public static PowerStatePayload read(FriendlyByteBuf buf) {
        return new PowerStatePayload(PowerState.read(buf));
    }

    public static final Type<PowerStatePayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PowerStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, buf) -> p.write(buf), buf -> read(buf));

    @Override
    public Type<PowerStatePayload> type() {
        return TYPE;
    }
}
