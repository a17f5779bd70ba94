// Stand-in for the host class net.minecraft.world.level.block.HoneyBlock: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

/**
 * None of the game's sliding, slowing or softened falls.
 */
public class HoneyBlock extends Block {
    public HoneyBlock(String id, Properties properties) { super(id, properties); }
}
