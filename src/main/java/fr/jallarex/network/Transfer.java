/*
 * Describes a transfer as a position, a serial and an optional Passage, written as three doubles,
 * a VarInt serial and a nullable Passage, and read back in that order.
 */
package fr.jallarex.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public record Transfer(double x, double y, double z, int serial, @Nullable Passage passage) {

    /**
     * Shorthand for a transfer with no passage.
     */
    public Transfer(double x, double y, double z, int serial) {
        this(x, y, z, serial, null);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeVarInt(serial);
        NetBuf.writeNullable(buf, passage, (b, p) -> p.write(b));
    }

    public static Transfer read(FriendlyByteBuf buf) {
        return new Transfer(
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt(),
                NetBuf.readNullable(buf, Passage::read));
    }

    /**
     * Builds a new Vec3 from the three coordinates on each call.
     */
    public Vec3 pos() {
        return new Vec3(x, y, z);
    }
}
