/*
 * Client-to-server packet for a mob action. It carries an action code, a target point as three
 * doubles and a target entity id. write and read handle the fields in the same order, and
 * STREAM_CODEC routes through them.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * C→S. Une action de mob : son code {@code action}, le point visé {@code target} et l'entité visée
 * {@code entityId}.
 */
public record MobActionPayload(int action, Vec3 target, int entityId) implements ModPayload, CustomPacketPayload {
    public static final Identifier ID = JallaRex.id("mob_action");

    @Override public Identifier payloadId() { return ID; }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(action);
        buf.writeDouble(target.x);
        buf.writeDouble(target.y);
        buf.writeDouble(target.z);
        // A negative var-int takes five bytes, so shifting by one keeps -1 in a single byte as 0.
        // For example, entity 41 is sent as 42, and read subtracts one to get 41 back.
        buf.writeVarInt(entityId + 1); // décalé de 1 : -1 s'écrit 0
    }

    public static MobActionPayload read(FriendlyByteBuf buf) {
        // The Vec3 arguments are read left to right, so x, y and z come back in the order they
        // were written.
        return new MobActionPayload(buf.readVarInt(),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                buf.readVarInt() - 1);
    }

    public static final CustomPacketPayload.Type<MobActionPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, MobActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<MobActionPayload> type() {
        return TYPE;
    }
}
