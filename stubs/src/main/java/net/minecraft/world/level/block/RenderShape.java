// Stand-in for the host class net.minecraft.world.level.block.RenderShape: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
