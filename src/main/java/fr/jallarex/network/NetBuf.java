/*
 * Shared wire helpers for the mod's payloads. They cover item stacks through the game's optional
 * item codec, lists of synched entity data values ended by a 0xFF marker, and nullable values
 * preceded by a presence boolean. The item and entity-data helpers cast the buffer to
 * RegistryFriendlyByteBuf, so callers must pass one.
 */
package fr.jallarex.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Codecs partagés par les paquets du mod. */
public final class NetBuf {
    private NetBuf() {}

    public static void writeItem(FriendlyByteBuf buf, ItemStack stack) {
        ItemStack.OPTIONAL_STREAM_CODEC.encode((RegistryFriendlyByteBuf) buf, stack);
    }

    public static ItemStack readItem(FriendlyByteBuf buf) {
        return ItemStack.OPTIONAL_STREAM_CODEC.decode((RegistryFriendlyByteBuf) buf);
    }

    /** Données d'entité synchronisées : chaque valeur précédée de son id d'accesseur sur un octet,
     *  la liste terminée par {@code 0xFF}. */
    public static void writeEntityData(FriendlyByteBuf buf, List<SynchedEntityData.DataValue<?>> data) {
        // Each DataValue.write is expected to begin with its accessor id byte, because
        // readEntityData reads that byte back before decoding the value.
        for (SynchedEntityData.DataValue<?> value : data) value.write((RegistryFriendlyByteBuf) buf);
        buf.writeByte(0xFF);
    }

    public static List<SynchedEntityData.DataValue<?>> readEntityData(FriendlyByteBuf buf) {
        var data = new ArrayList<SynchedEntityData.DataValue<?>>();
        int id;
        // Bytes are read as unsigned until 0xFF appears, so 255 can never serve as an accessor id.
        // Any other byte is passed to DataValue.read as the id of the value that follows.
        while ((id = buf.readUnsignedByte()) != 0xFF) {
            data.add(SynchedEntityData.DataValue.read((RegistryFriendlyByteBuf) buf, id));
        }
        return data;
    }

    public static <T> void writeNullable(FriendlyByteBuf buf, @Nullable T value, Writer<T> writer) {
        // The presence flag is written first, and readNullable reads it before calling the reader
        // only when it is true, so a null costs one byte.
        buf.writeBoolean(value != null);
        if (value != null) writer.write(buf, value);
    }

    public static <T> @Nullable T readNullable(FriendlyByteBuf buf, Reader<T> reader) {
        return buf.readBoolean() ? reader.read(buf) : null;
    }

    @FunctionalInterface public interface Writer<T> { void write(FriendlyByteBuf buf, T value); }
    @FunctionalInterface public interface Reader<T> { T read(FriendlyByteBuf buf); }
}
