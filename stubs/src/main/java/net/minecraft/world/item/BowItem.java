// Stand-in for the host class net.minecraft.world.item.BowItem: not rebuilt; only what the mod calls.
package net.minecraft.world.item;

public class BowItem extends Item {}
