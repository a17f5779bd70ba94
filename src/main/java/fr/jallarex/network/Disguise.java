package fr.jallarex.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Un déguisement en bloc : {@link #pos} = la position du bloc, {@link #state} = l'état affiché. */
public record Disguise(BlockPos pos, BlockState state) {

    /** Vrai si l'état est une source de liquide. */
    public boolean isFluid() { return state.getBlock() instanceof LiquidBlock && state.getFluidState().isSource(); }

    /**
     * The state travels as its registry id, so both sides need the same block state registry.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(Block.BLOCK_STATE_REGISTRY.getId(state));
    }

    public static Disguise read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        BlockState state = Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt());
        // An unknown state id falls back to stone's default state, so state is never null after
        // read.
        return new Disguise(pos, state != null ? state : Blocks.STONE.defaultBlockState());
    }
}
