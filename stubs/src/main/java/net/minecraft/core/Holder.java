// Stand-in for the host class net.minecraft.core.Holder: not rebuilt; only what the mod calls.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(TagKey<T> tag) { return tag.contains(value()); }

    // A holder of a bare value.
    static <T> Holder<T> direct(T value) {
        // Tag checks here still ask the tag; the game's direct holders belong to no tag.
        return () -> value;
    }
}
