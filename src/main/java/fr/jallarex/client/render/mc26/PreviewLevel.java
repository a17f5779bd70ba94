/*
 * Answers block and fluid reads from a map of replacement states first and from the client level
 * second. The fluid is read through the block state, which keeps the two in step: a replaced block
 * never shows the level's old fluid.
 */
package fr.jallarex.client.render.mc26;

import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * A view of the level with some blocks replaced, for rendering a block or a fluid as it would look before it is
 * placed. Everything else is read from the level.
 */
final class PreviewLevel implements BlockAndTintGetter {

    private final ClientLevel level;
    /**
     * Maps each position to the state shown in its place. The map is kept as passed in, so later
     * changes to it show up in later reads.
     */
    private final Map<BlockPos, BlockState> overlay;

    PreviewLevel(ClientLevel level, Map<BlockPos, BlockState> overlay) {
        this.level = level;
        this.overlay = overlay;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // The map wins, so a replaced block reads as its replacement even where the level holds
        // something else.
        BlockState state = overlay.get(pos);
        // A position missing from the map, or mapped to null, falls through to the level.
        return state != null ? state : level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        // Taken from the state above, so a replaced block carries its own fluid, or none.
        return getBlockState(pos).getFluidState();
    }
}
