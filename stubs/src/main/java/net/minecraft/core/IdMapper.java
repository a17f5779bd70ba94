// Stand-in for the host class net.minecraft.core.IdMapper: not rebuilt; only what the mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

// Ids 0, 1, 2, ... in the order values are added.
public class IdMapper<T> {
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public synchronized void add(T value) {
        ids.put(value, byId.size());
        byId.add(value);
    }

    public synchronized int getId(T value) { return ids.getOrDefault(value, -1); }

    public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
}
