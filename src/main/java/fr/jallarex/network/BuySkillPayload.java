/*
 * Client-to-server request to buy one skill by name, sent as a single UTF string. STREAM_CODEC
 * delegates to write and read.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C→S : acheter une compétence de l'arbre, désignée par son nom. */
public record BuySkillPayload(String skill) implements ModPayload, CustomPacketPayload {
    public static final Identifier ID = JallaRex.id("buy_skill");

    @Override public Identifier payloadId() { return ID; }

    @Override
    public void write(FriendlyByteBuf buf) {
        // writeUtf here and readUtf below both use the buffer's default string length limit, so
        // both ends apply the same bound to the skill name.
        buf.writeUtf(skill);
    }

    public static BuySkillPayload read(FriendlyByteBuf buf) {
        return new BuySkillPayload(buf.readUtf());
    }

    /**
     * TYPE is built from ID, so type() and payloadId() agree.
     */
    public static final CustomPacketPayload.Type<BuySkillPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, BuySkillPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<BuySkillPayload> type() {
        return TYPE;
    }
}
