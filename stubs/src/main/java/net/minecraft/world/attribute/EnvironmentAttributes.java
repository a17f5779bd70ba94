// Stand-in for the host class net.minecraft.world.attribute.EnvironmentAttributes: not rebuilt; only what the mod calls.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> WATER_EVAPORATES = new EnvironmentAttribute<>("gameplay/water_evaporates", false);
}
