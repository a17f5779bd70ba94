// Stand-in for the host class net.minecraft.tags.TagKey: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

// A named tag that also holds its members (the stand-in has no data packs to load them from).
public final class TagKey<T> {
    private final Identifier location;
    private final Set<T> members = new HashSet<>();

    private TagKey(Identifier location) {
        this.location = location;
    }

    @SafeVarargs
    public static <T> TagKey<T> create(String path, T... members) {
        TagKey<T> tag = new TagKey<>(Identifier.fromNamespaceAndPath("minecraft", path));
        tag.members.addAll(Set.of(members));
        return tag;
    }

    public Identifier location() { return location; }

    /**
     * The game's TagKey has no membership test; holders and block states are asked instead.
     */
    public boolean contains(T value) { return members.contains(value); }

    public Set<T> members() { return members; }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
