// Stand-in for the host class net.minecraft.world.level.material.Fluids: not rebuilt; only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", null, () -> Blocks.AIR);
    public static final FlowingFluid WATER = new FlowingFluid("water", "flowing_water", () -> Blocks.WATER);
}
