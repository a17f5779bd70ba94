// Stand-in for the host class net.minecraft.client.renderer.BiomeColors: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

public class BiomeColors {
    /** The stand-in world is one plains biome, whose water is this blue. */
    private static final int PLAINS_WATER = 0xFF3F76E4;

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return PLAINS_WATER;
    }
}
