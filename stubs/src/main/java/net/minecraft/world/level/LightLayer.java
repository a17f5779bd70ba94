// Stand-in for the host class net.minecraft.world.level.LightLayer: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
