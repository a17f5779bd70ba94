// Stand-in for the host class net.minecraft.client.renderer.block.FluidStateModelSet: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.block;

/** The stand-in's fluids all use the whole atlas as their texture. */
public class FluidStateModelSet {
}
