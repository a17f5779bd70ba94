package fr.jallarex.network;

import fr.jallarex.power.Hitbox;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Une forme mob, sérialisée : {@link #serial} l'identifie avec {@link #type}, {@link #data} porte les
 * données synchronisées de l'entité, {@link #equipment} son équipement, et
 * {@code width}/{@code height}/{@code eyeHeight} sa hitbox.
 */
public record MobForm(int serial, EntityType<?> type, List<SynchedEntityData.DataValue<?>> data,
                      List<MobForm.Equipment> equipment, float width, float height, float eyeHeight) {

    /**
     * Bounds applied to width and height received over the network.
     */
    public static final float MIN_SIZE = 0.1f;
    public static final float MAX_SIZE = 16f;

    /** Un objet porté dans un slot d'équipement. */
    public record Equipment(EquipmentSlot slot, ItemStack stack) {}

    public void write(FriendlyByteBuf buf) {
        buf.writeVarInt(serial);
        // The type travels as its registry id, so both sides need the same entity type registry.
        buf.writeVarInt(BuiltInRegistries.ENTITY_TYPE.getId(type));
        NetBuf.writeEntityData(buf, data);
        buf.writeVarInt(equipment.size());
        for (var item : equipment) {
            // The slot travels as its enum ordinal, which relies on EquipmentSlot having the same
            // order on both sides.
            buf.writeVarInt(item.slot().ordinal());
            NetBuf.writeItem(buf, item.stack());
        }
        buf.writeFloat(width);
        buf.writeFloat(height);
        buf.writeFloat(eyeHeight);
    }

    public static MobForm read(FriendlyByteBuf buf) {
        int serial = buf.readVarInt();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.byId(buf.readVarInt());
        var data = NetBuf.readEntityData(buf);
        var slots = EquipmentSlot.values();
        // The entry count is capped at the number of EquipmentSlot values.
        int count = Math.min(buf.readVarInt(), slots.length);
        var equipment = new ArrayList<Equipment>(count);
        for (int i = 0; i < count; i++) {
            // An out-of-range ordinal is clamped to the first or last slot. For example, 99 maps
            // to the last slot.
            var slot = slots[Mth.clamp(buf.readVarInt(), 0, slots.length - 1)];
            var item = NetBuf.readItem(buf);
            equipment.add(new Equipment(slot, item));
        }
        // For example, 0.01 becomes 0.1, 40 becomes 16, and NaN becomes 1.
        float width = clampSize(buf.readFloat());
        float height = clampSize(buf.readFloat());
        // Eye height is clamped to [0, height] after height is bounded, so it never exceeds the
        // final height.
        return new MobForm(serial, type, data, equipment, width, height,
                Mth.clamp(buf.readFloat(), 0f, height));
    }

    public Hitbox hitbox() { return new Hitbox(width, height, eyeHeight); }

    /** Borne une taille reçue entre {@link #MIN_SIZE} et {@link #MAX_SIZE} ; 1 si elle n'est pas finie. */
    private static float clampSize(float size) {
        return Float.isFinite(size) ? Mth.clamp(size, MIN_SIZE, MAX_SIZE) : 1f;
    }

    /** Même serial et même type = même forme. */
    @Override public boolean equals(Object o) {
        // data, equipment and size are ignored, so two forms differing only in those count as
        // equal.
        return o instanceof MobForm form && form.serial == serial && form.type == type;
    }

    /**
     * Uses the same serial and type as equals, which keeps the two consistent.
     */
    @Override public int hashCode() { return serial * 31 + BuiltInRegistries.ENTITY_TYPE.getId(type); }

    @Override public String toString() { return "MobForm[" + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " #" + serial + "]"; }
}
