// Stand-in for the host class net.minecraft.world.level.block.LiquidBlock: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FlowingFluid;

// Its LEVEL property gives the fluid: 0 the source, 1..7 flowing amount 8 - level, 8 and up falling.
public class LiquidBlock extends Block {
    public final FlowingFluid fluid;

    public LiquidBlock(String id, FlowingFluid fluid, Properties properties) {
        super(id, properties);
        this.fluid = fluid;
    }
}
