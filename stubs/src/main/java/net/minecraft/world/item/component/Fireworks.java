// Stand-in for the host class net.minecraft.world.item.component.Fireworks: not rebuilt; only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {}
