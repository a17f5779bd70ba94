// Stand-in for the host class net.minecraft.core.Registry: not rebuilt; only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

// Values in registration order (their numeric id) under their identifiers.
public class Registry<T> implements Iterable<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Identifier> keys = new IdentityHashMap<>();
    private final Map<Identifier, T> byKey = new HashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Only duplicates are refused; nothing freezes this registry, unlike the game, which
        // throws on registration once its registries are frozen.
        if (registry.byKey.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        registry.byId.add(value);
        registry.keys.put(value, id);
        registry.byKey.put(id, value);
        return value;
    }

    @Nullable public Identifier getKey(T value) { return keys.get(value); }

    // -1 for a value that is not registered.
    public int getId(@Nullable T value) { return value == null ? -1 : byId.indexOf(value); }

    @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }

    @Nullable public T getValue(@Nullable Identifier id) { return byKey.get(id); }

    public boolean containsKey(Identifier id) { return byKey.containsKey(id); }

    public Stream<T> stream() { return byId.stream(); }

    @Override
    public Iterator<T> iterator() { return byId.iterator(); }
}
