// Stand-in for the host class net.minecraft.world.level.material.FlowingFluid: not rebuilt; only what the mod calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

// The source fluid; its flowing twin is a plain Fluid whose source is this one.
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    private final Fluid flowing;

    public FlowingFluid(String id, String flowingId, Supplier<Block> block) {
        super(id, null, block);
        this.flowing = new Fluid(flowingId, this, block);
    }

    public Fluid getFlowing() { return flowing; }

    public FluidState getSource(boolean falling) { return new FluidState(this, 8, falling); }

    /**
     * Any amount is taken; the game's flowing level allows only 1 to 8.
     */
    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowing, amount, falling); }

    @Override
    public FluidState defaultFluidState() { return getSource(false); }
}
