// Stand-in for the host class net.minecraft.world.item.alchemy.Potion: not rebuilt; only what the mod calls.
package net.minecraft.world.item.alchemy;

/**
 * Carries only a name and no effects, unlike Minecraft's potions.
 */
public record Potion(String name) {}
