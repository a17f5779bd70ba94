// Stand-in for the host class net.minecraft.world.item.CrossbowItem: not rebuilt; only what the mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends Item {}
