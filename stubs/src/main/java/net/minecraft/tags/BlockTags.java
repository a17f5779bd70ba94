// Stand-in for the host class net.minecraft.tags.BlockTags: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class BlockTags {
    public static final TagKey<Block> SNIFFER_DIGGABLE_BLOCK = TagKey.create("sniffer_diggable_block", Blocks.DIRT, Blocks.GRASS_BLOCK);
    public static final TagKey<Block> WASHED_AWAY_BY_FLUIDS = TagKey.create("washed_away_by_fluids", Blocks.AIR, Blocks.WATER, Blocks.SHORT_GRASS, Blocks.FERN, Blocks.TALL_GRASS);
}
