/*
 * Sends the skills flag, then the owned abilities by their string ids and the taken forms as two
 * count-prefixed lists. read rebuilds owned as an EnumSet and forms as a TreeSet, so both come
 * back in a fixed order whatever order write used.
 */
package fr.jallarex.network;

import fr.jallarex.JallaRex;
import fr.jallarex.ability.Ability;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Whether skills are enabled, the skills the player owns, and the forms he has taken.
 * Unknown skill ids are skipped when reading.
 */
public record SkillsPayload(boolean enabled, Set<Ability> owned, Set<String> forms) implements ModPayload, CustomPacketPayload {

    public static final Identifier ID = JallaRex.id("skills");

    @Override
    public Identifier payloadId() {
        return ID;
    }

    @Override
    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeVarInt(owned.size());
        for (Ability a : owned) {
            buf.writeUtf(a.id());
        }
        buf.writeVarInt(forms.size());
        for (String form : forms) {
            buf.writeUtf(form);
        }
    }

    public static SkillsPayload read(FriendlyByteBuf buf) {
        boolean on = buf.readBoolean();
        int n = buf.readVarInt();
        Set<Ability> owned = EnumSet.noneOf(Ability.class);
        // n counts every id written, known or not, so this loop reads them all and the forms count
        // that follows stays in step.
        for (int i = 0; i < n; i++) {
            Ability a = Ability.byId(buf.readUtf());
            // An id that Ability.byId maps to null is read off the buffer but dropped, so owned
            // can be smaller than n; with three ids of which one is unknown, owned holds two.
            if (a != null) {
                owned.add(a);
            }
        }
        int m = buf.readVarInt();
        // TreeSet sorts the forms and folds duplicates, so a name sent twice counts once.
        Set<String> forms = new TreeSet<>();
        for (int i = 0; i < m; i++) {
            forms.add(buf.readUtf());
        }
        return new SkillsPayload(on, owned, forms);
    }

    public static final Type<SkillsPayload> TYPE = new Type<>(ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillsPayload> STREAM_CODEC =
            CustomPacketPayload.codec((p, buf) -> p.write(buf), buf -> read(buf));

    @Override
    public Type<SkillsPayload> type() {
        return TYPE;
    }
}
