// Stand-in for the host class net.minecraft.world.level.block.SlimeBlock: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

/**
 * None of the game's bouncing or cancelled fall damage.
 */
public class SlimeBlock extends Block {
    public SlimeBlock(String id, Properties properties) { super(id, properties); }
}
