// Stand-in for the host class net.minecraft.world.level.block.BedBlock: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(String id, Properties properties) { super(id, properties); }
}
