// Stand-in for the host class net.minecraft.client.color.block.BlockColors: not rebuilt; only what the mod calls.
package net.minecraft.client.color.block;

/** Block tints: the stand-in tints nothing. */
public class BlockColors {
}
