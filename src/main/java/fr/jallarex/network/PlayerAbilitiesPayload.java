/*
 * Carries one entity's ability set: write puts the entity id as a VarInt and then lets AbilitySet
 * write itself, and read takes them back in the same order. The ModPayload methods (payloadId,
 * write, read) and the CustomPacketPayload ones (type, STREAM_CODEC) share this one encoding, so
 * both routes carry the same bytes.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.AbilitySet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Like {@link PlayerPowerPayload}, but for a player's abilities. */
public record PlayerAbilitiesPayload(int entityId, AbilitySet abilities) implements ModPayload, CustomPacketPayload {

    public static final Identifier ID = JallaRex.id("player_abilities");

    @Override
    public Identifier payloadId() {
        return ID;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        abilities.write(buf);
    }

    public static PlayerAbilitiesPayload read(FriendlyByteBuf buf) {
        return new PlayerAbilitiesPayload(buf.readVarInt(), AbilitySet.read(buf));
    }

    public static final Type<PlayerAbilitiesPayload> TYPE = new Type<>(ID);
    /**
     * RegistryFriendlyByteBuf is a FriendlyByteBuf, so the codec can hand its buffer straight to
     * write and read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerAbilitiesPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, buf) -> p.write(buf), buf -> read(buf));

    @Override
    public Type<PlayerAbilitiesPayload> type() {
        return TYPE;
    }
}
