// Stand-in for the host class net.minecraft.tags.FluidTags: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create("water", Fluids.WATER);
}
