/*
 * Server-to-client packet that carries the ability rules and two flags. write and read must keep
 * the same field order: rules, then admin, then skillTree. STREAM_CODEC routes the game's
 * networking to these two methods.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.AbilitySet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * S→C. Les régimes de capacités, avec {@code admin} (le joueur peut les éditer) et {@code skillTree}
 * (l'arbre de compétences est actif).
 */
public record AbilityRulesPayload(AbilitySet rules, boolean admin, boolean skillTree) implements ModPayload, CustomPacketPayload {
    public static final Identifier ID = JallaRex.id("ability_rules");

    @Override public Identifier payloadId() { return ID; }

    @Override
    public void write(FriendlyByteBuf buf) {
        rules.write(buf);
        buf.writeBoolean(admin);
        buf.writeBoolean(skillTree);
    }

    public static AbilityRulesPayload read(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the rules are decoded first, and
        // the two readBoolean calls then yield admin and skillTree in the order write sent them.
        return new AbilityRulesPayload(AbilitySet.read(buf), buf.readBoolean(), buf.readBoolean());
    }

    /**
     * TYPE is built from ID, so type() and payloadId() name the same channel.
     */
    public static final CustomPacketPayload.Type<AbilityRulesPayload> TYPE = new CustomPacketPayload.Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, AbilityRulesPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf),
            buf -> read(buf));

    @Override
    public CustomPacketPayload.Type<AbilityRulesPayload> type() {
        return TYPE;
    }
}
