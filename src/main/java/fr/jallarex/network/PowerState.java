/*
 * Holds and serializes one player's active powers as a flat record; write and read must keep the
 * same field order because nothing on the wire marks which field is which. Nullable parts go
 * through the NetBuf nullable helpers, and changesSize compares two states to tell whether a
 * change touches the bounding box.
 */
package fr.jallarex.network;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

/**
 * Which powers are active on one player.
 * {@link #HUMAN} = a completely ordinary human.
 */
public record PowerState(
        boolean swarm,
        @Nullable Transfer transfer,
        boolean cube,
        @Nullable Disguise disguise,
        @Nullable MobForm mob,
        boolean boat,
        boolean climb,
        @Nullable CarriedBlock carry,
        int smother,
        boolean mobPose) {

    public static final PowerState HUMAN = new PowerState(false, null, false, null, null, false, false, null, -1, false);

    public void write(FriendlyByteBuf buf) {
        buf.writeBoolean(swarm);
        NetBuf.writeNullable(buf, transfer, (b, t) -> t.write(b));
        buf.writeBoolean(cube);
        NetBuf.writeNullable(buf, disguise, (b, d) -> d.write(b));
        NetBuf.writeNullable(buf, mob, (b, m) -> m.write(b));
        buf.writeBoolean(boat);
        buf.writeBoolean(climb);
        NetBuf.writeNullable(buf, carry, (b, c) -> c.write(b));
        // Shifted by one so the -1 used by HUMAN goes out as 0 rather than a negative VarInt;
        // smother 3 is written as 4 and read back as 4 - 1 = 3.
        buf.writeVarInt(smother + 1);
        buf.writeBoolean(mobPose);
    }

    public static PowerState read(FriendlyByteBuf buf) {
        return new PowerState(
                buf.readBoolean(),
                NetBuf.readNullable(buf, Transfer::read),
                buf.readBoolean(),
                NetBuf.readNullable(buf, Disguise::read),
                NetBuf.readNullable(buf, MobForm::read),
                buf.readBoolean(),
                buf.readBoolean(),
                NetBuf.readNullable(buf, CarriedBlock::read),
                buf.readVarInt() - 1,
                buf.readBoolean());
    }

    /** Does the move from `other` to this state change the player's bounding box? */
    public boolean changesSize(PowerState other) {
        // Swarm, transfer, boat, carry and mobPose are not compared, so changing only those
        // reports no size change; Objects.equals treats two nulls as equal.
        return cube != other.cube
                || smother != other.smother
                || climb != other.climb
                || !Objects.equals(disguise, other.disguise)
                || !Objects.equals(mob, other.mob);
    }
}
