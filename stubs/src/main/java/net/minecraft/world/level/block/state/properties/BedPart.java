// Stand-in for the host class net.minecraft.world.level.block.state.properties.BedPart: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
