/*
 * Pairs an entity id with that player's PowerState: the id goes first as a VarInt, then PowerState
 * writes its own fields, and read must consume them in that order. write and read serve the
 * ModPayload side, and STREAM_CODEC reuses them for the CustomPacketPayload side, so both carry
 * the same bytes.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The power state of the player with the given entity id. */
public record PlayerPowerPayload(int entityId, PowerState state) implements ModPayload, CustomPacketPayload {

    public static final Identifier ID = JallaRex.id("player_power");

    @Override
    public Identifier payloadId() {
        return ID;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        state.write(buf);
    }

    public static PlayerPowerPayload read(FriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the id is read before the state, matching
        // write.
        return new PlayerPowerPayload(buf.readVarInt(), PowerState.read(buf));
    }

    public static final Type<PlayerPowerPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPowerPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, buf) -> p.write(buf), buf -> read(buf));

    @Override
    public Type<PlayerPowerPayload> type() {
        return TYPE;
    }
}
