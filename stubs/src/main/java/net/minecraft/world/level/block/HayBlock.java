// Stand-in for the host class net.minecraft.world.level.block.HayBlock: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

/**
 * No axis property and no lessened fall damage, unlike the game's.
 */
public class HayBlock extends Block {
    public HayBlock(String id, Properties properties) { super(id, properties); }
}
