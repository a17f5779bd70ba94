// Stand-in for the host class net.minecraft.core.component.DataComponentType: not rebuilt; only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

// The key of one kind of value an item stack can carry.
public final class DataComponentType<T> {
    private final Identifier id;

    public DataComponentType(String path) {
        this.id = Identifier.fromNamespaceAndPath("minecraft", path);
    }

    public Identifier id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
