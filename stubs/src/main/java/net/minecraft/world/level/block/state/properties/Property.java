// Stand-in for the host class net.minecraft.world.level.block.state.properties.Property: not rebuilt; only what the mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Compared by identity; the game compares name and values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String toString() { return name; }
}
