// Stand-in for the host class net.minecraft.world.level.block.Blocks: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Unlike the game's, these blocks enter no registry and, apart from WATER, are plain Block
 * instances without the game's subclass behaviour; their default states take ids in field order.
 */
public class Blocks {
    public static final Block AIR = new Block("air", Properties.of().air());
    public static final Block BEDROCK = new Block("bedrock", Properties.of().strength(-1.0F));
    public static final Block STONE = new Block("stone", Properties.of().strength(1.5F));
    public static final Block DIRT = new Block("dirt", Properties.of().strength(0.5F).sound(SoundType.GRAVEL));
    public static final Block GRASS_BLOCK = new Block("grass_block", Properties.of().strength(0.6F).sound(SoundType.GRASS));
    // A lone bar: a post two pixels across, the rest of its cell open.
    public static final Block IRON_BARS = new Block("iron_bars", Properties.of().strength(5.0F)
            .shape(Shapes.box(0.4375, 0.0, 0.4375, 0.5625, 1.0, 0.5625)));
    public static final Block CRAFTING_TABLE = new Block("crafting_table", Properties.of().strength(2.5F).sound(SoundType.WOOD));
    public static final Block WATER = new LiquidBlock("water", Fluids.WATER, Properties.of().noCollision().replaceable()
            .strength(100.0F).value(BlockStateProperties.LEVEL, 0));
    public static final Block SHORT_GRASS = plant("short_grass", Properties.of());
    public static final Block FERN = plant("fern", Properties.of());
    public static final Block TALL_GRASS = plant("tall_grass", Properties.of().value(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER));

    private static Block plant(String id, Properties properties) {
        return new Block(id, properties.noCollision().replaceable().sound(SoundType.GRASS));
    }
}
