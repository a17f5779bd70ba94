// Stand-in for the host class net.minecraft.network.syncher.SynchedEntityData: not rebuilt; only what the mod calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.RegistryFriendlyByteBuf;

// An entity's synchronised values, by accessor id; only values set away from their default are held.
public class SynchedEntityData {
    private final Map<Integer, DataValue<?>> values = new TreeMap<>();

    // Null when nothing differs from the defaults.
    public List<DataValue<?>> getNonDefaultValues() {
        return values.isEmpty() ? null : new ArrayList<>(values.values());
    }

    public void assignValues(List<DataValue<?>> entries) {
        for (DataValue<?> value : entries) values.put(value.id(), value);
    }

    // One value with its accessor id. The value's kind travels as a tag before it.
    public record DataValue<T>(int id, T value) {
        public void write(RegistryFriendlyByteBuf buf) {
            buf.writeByte(id);
            switch (value) {
                case Byte b -> buf.writeVarInt(0).writeByte(b);
                case Integer i -> buf.writeVarInt(1).writeVarInt(i);
                case Float f -> buf.writeVarInt(2).writeFloat(f);
                case String s -> buf.writeVarInt(3).writeUtf(s);
                case Boolean b -> buf.writeVarInt(4).writeBoolean(b);
                // Only byte, int, float, string and boolean values are written, under this stub's
                // own tags 0 to 4. The game instead looks up each value's serializer in a registry
                // that covers many more kinds.
                default -> throw new IllegalArgumentException("No serializer for " + value);
            }
        }

        public static DataValue<?> read(RegistryFriendlyByteBuf buf, int id) {
            int tag = buf.readVarInt();
            return switch (tag) {
                case 0 -> new DataValue<>(id, buf.readByte());
                case 1 -> new DataValue<>(id, buf.readVarInt());
                case 2 -> new DataValue<>(id, buf.readFloat());
                case 3 -> new DataValue<>(id, buf.readUtf());
                case 4 -> new DataValue<>(id, buf.readBoolean());
                default -> throw new IllegalStateException("Unknown data serializer " + tag);
            };
        }
    }
}
