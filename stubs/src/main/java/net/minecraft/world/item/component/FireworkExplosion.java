// Stand-in for the host class net.minecraft.world.item.component.FireworkExplosion: not rebuilt; only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

public record FireworkExplosion(List<Integer> colors) {}
