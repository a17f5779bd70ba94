package fr.jallarex.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Un bloc porté — un radeau d'eau ({@link #isWater}) ou un bloc entier — identifié par
 * {@link #serial}. {@link #target} est le point où il se pose ({@link #settlingAt}), {@link #landed}
 * indique qu'il est posé ({@link #asLanded}).
 */
public record CarriedBlock(BlockPos origin, BlockState state, int serial, float distance,
                           @Nullable BlockPos target, boolean landed, List<BlockPos> cells) {

    /** Un bloc entier, sans cible ni cellules. */
    public CarriedBlock(BlockPos origin, BlockState state, int serial, float distance) {
        // Empty cells make isWater false and amount 1.
        this(origin, state, serial, distance, null, false, List.of());
    }

    /** Un radeau d'eau : l'origine est la première des {@code cells}. */
    public static CarriedBlock water(BlockState state, int serial, float distance, List<BlockPos> cells) {
        // cells must be non-empty, because get(0) throws otherwise. List.copyOf keeps later
        // changes to the caller's list out of the record.
        return new CarriedBlock(cells.get(0), state, serial, distance, null, false, List.copyOf(cells));
    }

    /** Radeau d'eau (vs bloc entier) : il a des {@link #cells}. */
    public boolean isWater() { return !cells.isEmpty(); }

    /** Volume de la charge, en cellules : 1 pour un bloc entier. */
    public int amount() { return Math.max(1, cells.size()); }

    /** Le même bloc, en train de se poser en {@code p}. */
    public CarriedBlock settlingAt(BlockPos p) { return new CarriedBlock(origin, state, serial, distance, p, false, cells); }

    /** Le même bloc, posé. */
    public CarriedBlock asLanded() { return new CarriedBlock(origin, state, serial, distance, target, true, cells); }

    /**
     * The order must match read. target is preceded by a presence flag, and cells by their count.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(origin);
        // The state travels as its registry id, so both sides need the same block state registry.
        buf.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(state));
        buf.writeVarInt(serial);
        buf.writeFloat(distance);
        NetBuf.writeNullable(buf, target, (b, p) -> b.writeBlockPos(p));
        buf.writeBoolean(landed);
        buf.writeVarInt(cells.size());
        for (BlockPos cell : cells) buf.writeBlockPos(cell);
    }

    public static CarriedBlock read(FriendlyByteBuf buf) {
        BlockPos origin = buf.readBlockPos();
        BlockState state = Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt());
        int serial = buf.readVarInt();
        float distance = buf.readFloat();
        @Nullable BlockPos target = NetBuf.readNullable(buf, FriendlyByteBuf::readBlockPos);
        boolean landed = buf.readBoolean();
        int count = Math.min(buf.readVarInt(), 256); // borne le nombre de cellules lues
        var cells = new ArrayList<BlockPos>(count);
        for (int i = 0; i < count; i++) cells.add(buf.readBlockPos());
        // An unknown state id falls back to stone's default state, so state is never null after
        // read.
        return new CarriedBlock(origin, state != null ? state : Blocks.STONE.defaultBlockState(),
                serial, distance, target, landed, List.copyOf(cells));
    }

    @Override public @Nullable BlockPos target() { return target; }
}
