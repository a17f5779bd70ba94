// Stand-in for the host class net.minecraft.util.Util: not rebuilt; only what the mod calls.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {
    public static long getMillis() { return getNanos() / 1_000_000L; }

    public static long getNanos() { return System.nanoTime(); }

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, f);
    }
}
