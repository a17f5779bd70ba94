/*
 * Client-to-server counterpart of AbilityRulesPayload, without the admin flag. The client sends
 * the edited rules and the skill-tree switch. On the wire this is the block written by AbilitySet
 * followed by one boolean, and read must consume them in that order.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.AbilitySet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** C→S : nouveaux régimes de capacités et état de l'arbre de compétences ({@code skillTree}). */
public record EditAbilityRulesPayload(AbilitySet rules, boolean skillTree) implements ModPayload, CustomPacketPayload {
    public static final Identifier ID = JallaRex.id("edit_ability_rules");

    @Override public Identifier payloadId() { return ID; }

    @Override
    public void write(FriendlyByteBuf buf) {
        rules.write(buf);
        buf.writeBoolean(skillTree);
    }

    public static EditAbilityRulesPayload read(FriendlyByteBuf buf) {
        // The first constructor argument is evaluated first, so AbilitySet.read decodes the rules
        // before readBoolean takes the flag, matching the order used by write.
        return new EditAbilityRulesPayload(AbilitySet.read(buf), buf.readBoolean());
    }

    public static final CustomPacketPayload.Type<EditAbilityRulesPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, EditAbilityRulesPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<EditAbilityRulesPayload> type() {
        return TYPE;
    }
}
