package fr.jallarex.client.swarm;

import fr.jallarex.client.swarm.mc26.TextureReader;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Cache of skin images read back from textures, with a cooldown between retries after a failed read.
 */
public final class SkinPixels {

    public record Image(int width, int height, int[] argb) {

        public int at(float u, float v) {
            // Coordinates outside [0, 1) clamp to the edge: u = 1 gives width, clamped to width -
            // 1. Pixels are stored row by row.
            int x = Math.min(width - 1, Math.max(0, (int) (u * width)));
            int y = Math.min(height - 1, Math.max(0, (int) (v * height)));
            return argb[y * width + x];
        }

        /** Returns {@code null} for an empty size or when no pixel has any alpha. */
        @Nullable
        public static Image ifDrawn(int w, int h, int[] argb) {
            if (w <= 0 || h <= 0) return null;
            // Alpha sits in the top 8 bits; one pixel with nonzero alpha makes the image count as
            // drawn.
            for (int px : argb) {
                if (px >>> 24 > 0) return new Image(w, h, argb);
            }
            return null;
        }
    }

    /**
     * Entries stay until clear.
     */
    private static final Map<Identifier, Image> CACHE = new HashMap<>();

    /** Calls to skip after a failed read before reading again. */
    private static final int RETRY_FRAMES = 30;
    /**
     * Counts calls, not time; an entry goes away on a successful read or clear.
     */
    private static final Map<Identifier, Integer> COOLDOWN = new HashMap<>();

    private SkinPixels() {}

    /**
     * The cached image, or a fresh read of it; {@code null} while the texture cannot be read or while a failed read
     * is cooling down.
     */
    @Nullable
    public static Image get(Identifier location) {
        Image image = CACHE.get(location);
        if (image != null) return image;

        int wait = COOLDOWN.getOrDefault(location, 0);
        // With 30 stored, the next 30 calls return null and the 31st reads again.
        if (wait > 0) {
            COOLDOWN.put(location, wait - 1);
            return null;
        }
        image = TextureReader.read(location);
        if (image != null) {
            CACHE.put(location, image);
            COOLDOWN.remove(location);
        } else {
            COOLDOWN.put(location, RETRY_FRAMES);
        }
        return image;
    }

    /** Like {@link #get}, but reads right away regardless of any cooldown. */
    @Nullable
    public static Image getNow(Identifier location) {
        Image image = CACHE.get(location);
        if (image != null) return image;
        image = TextureReader.read(location);
        // A failed read here sets no cooldown and leaves any running one as it is.
        if (image != null) {
            CACHE.put(location, image);
            COOLDOWN.remove(location);
        }
        return image;
    }

    /** Drops all cached images and cooldowns. */
    public static void clear() {
        CACHE.clear();
        COOLDOWN.clear();
        TextureReader.clear();
    }
}
