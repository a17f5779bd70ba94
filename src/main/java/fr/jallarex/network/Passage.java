/*
 * Holds a passage position, direction and depth, sent over the network as three doubles, one
 * direction byte and a float.
 */
package fr.jallarex.network;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;

/** Un passage : position, direction et profondeur. */
public record Passage(double x, double y, double z, Direction dir, float depth) {

    public void write(FriendlyByteBuf buf) {
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // The direction is sent as its 3D data value in a single byte, and read rebuilds it with
        // from3DDataValue.
        buf.writeByte(dir.get3DDataValue());
        buf.writeFloat(depth);
    }

    public static Passage read(FriendlyByteBuf buf) {
        return new Passage(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                Direction.from3DDataValue(buf.readByte()), buf.readFloat());
    }

    public Vec3 pos() {
        return new Vec3(x, y, z);
    }
}
