// Stand-in for the host class net.minecraft.world.attribute.EnvironmentAttribute: not rebuilt; only what the mod calls.
package net.minecraft.world.attribute;

import net.minecraft.resources.Identifier;

// A value the environment (dimension, biome) gives a place, with its default.
public final class EnvironmentAttribute<T> {
    private final Identifier id;
    private final T defaultValue;

    public EnvironmentAttribute(String path, T defaultValue) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", path);
        this.defaultValue = defaultValue;
    }

    public Identifier id() { return id; }

    public T defaultValue() { return defaultValue; }

    @Override
    public String toString() { return id.toString(); }
}
