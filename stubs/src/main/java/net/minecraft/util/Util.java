// Stand-in for the host class net.minecraft.util.Util: not rebuilt; only what the mod calls.
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public class Util {
    public static long getMillis() { return getNanos() / 1_000_000L; }

    // Real time, plus the waits the stand-in game loop skipped instead of sleeping them.
    private static long skipped;

    /**
     * Adds what skipNanos has piled up, so it runs ahead of real time; the game's Util reports
     * plain System.nanoTime.
     */
    public static long getNanos() { return System.nanoTime() + skipped; }

    public static void skipNanos(long nanos) { skipped += nanos; }

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return key -> cache.computeIfAbsent(key, f);
    }
}
