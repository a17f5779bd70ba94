// Stand-in for the host class net.minecraft.resources.ResourceKey: not rebuilt; only what the mod calls.
package net.minecraft.resources;

// The id of a T in the registry named registry.
public final class ResourceKey<T> {
    private final Identifier registry;
    private final Identifier location;

    private ResourceKey(Identifier registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    /**
     * A new key is made on every call; the game interns keys, so one pair always gives the same
     * instance.
     */
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) { return new ResourceKey<>(registry, location); }

    public Identifier location() { return location; }

    @Override
    public boolean equals(Object o) { return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location); }

    @Override
    public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
