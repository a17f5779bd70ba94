// Stand-in for the host class net.minecraft.client.renderer.block.BlockAndTintGetter: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

public interface BlockAndTintGetter extends BlockGetter {
}
