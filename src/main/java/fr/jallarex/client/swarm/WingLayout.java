/*
 * Builds the table of places that a wing's voxels are steered to, stored as parallel per-place
 * arrays indexed from 0 to count - 1. The constructor lays four feather kinds along a bone chain
 * at fraction u. Each feather is cut into strips of places about one spacing apart, so a finer
 * spacing yields more places. forVoxels caches one layout per voxel count and shrinks the spacing
 * by three percent at a time until there are enough places. WingHull reads these arrays and poses
 * each place every tick.
 */
package fr.jallarex.client.swarm;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.util.Mth;

public final class WingLayout {

    /** Feather kinds, stored per place in {@link #layer}. */
    public static final byte PRIMARY = 0, SECONDARY = 1, COVERT = 2, EDGE = 3;

    /** Length of each bone, and of the whole chain. */
    public static final float HUMERUS = 0.40f;
    public static final float FOREARM = 0.48f;
    public static final float HAND    = 0.52f;
    public static final float BONE    = 1.4f;

    /** The widest place spacing tried. */
    public static final float PIXEL = 0.05859375f;

    /** One layout per voxel count, built once. */
    private static final Int2ObjectMap<WingLayout> BY_COUNT = new Int2ObjectOpenHashMap<>();

    public final float spacing;

    /**
     * Number of places in use; after grow the arrays may be longer than this.
     */
    public int count;

    /* Per place: position along the bone chain, along and across the feather, feather
     * length, depth, fan/fold angles, curl, reach outward, feather kind and colour. */
    public float[] u = new float[0];
    public float[] along = new float[0];
    public float[] length = new float[0];
    public float[] across = new float[0];
    public float[] depth = new float[0];
    public float[] fan = new float[0];
    public float[] fold = new float[0];
    public float[] bend = new float[0];
    public float[] reach = new float[0];
    public byte[] layer = new byte[0];
    /** The authored colour, by place index. */
    public int[] color = new int[0];

    /** A layout with at least this many places, shrinking the spacing until it fits or gets too fine. */
    public static WingLayout forVoxels(int voxels) {
        WingLayout hit = BY_COUNT.get(voxels);
        if (hit != null) return hit;
        WingLayout l = new WingLayout(PIXEL);
        // The loop stops once count reaches voxels or the spacing falls to 0.01, so a large
        // request can get back a layout with fewer places than it asked for.
        for (float g = PIXEL; l.count < voxels && g > 0.01f; g *= 0.97f) l = new WingLayout(g);
        BY_COUNT.put(voxels, l);
        return l;
    }

    private WingLayout(float g) {
        this.spacing = g;

        // the leading edge: one thin strip along the whole chain
        int edgeSteps = Math.max(2, Math.round(BONE / g));
        for (int i = 0; i < edgeSteps; i++) {
            float at = (i + 0.5f) / edgeSteps;
            addFeather(EDGE, at, 2f * g, 1, 1.5708f, -1.5708f + 0.1f * at, 0f, 1.4f * g, 16768140, 16774361, at);
        }
        // coverts
        for (int i = 0; i < 16; i++) {
            float at = 0.02f + 0.9f * i / 15f;
            float len = 0.2f + 0.13f * Mth.sin((float) Math.PI * at);
            addFeather(COVERT, at, len, 2, fanAt(at) - 0.12f, foldAt(at) + 0.05f, -0.05f, 0.95f * g, 0xFFFFFF,
                    16775406, at);
        }
        // secondaries
        for (int i = 0; i < 11; i++) {
            float at = 0.04f + 0.46f * i / 10f;
            float len = 0.6f - 0.04f * i / 10f;
            addFeather(SECONDARY, at, len, 2, fanAt(at), foldAt(at), -0.08f, 0.5f * g, 16776436, 15331063, at);
        }
        // primaries
        for (int i = 0; i < 10; i++) {
            float at = 0.53f + 0.47f * i / 9f;
            // Length rises from about 0.78 at at = 0.53 to a peak of 0.98 near at = 0.81, then
            // falls to about 0.88 at the tip.
            float len = 0.74f + 0.24f * Mth.sin((float) Math.PI * Mth.clamp((at - 0.5f) / 0.62f, 0f, 1f));
            addFeather(PRIMARY, at, len, 2, fanAt(at), foldAt(at), -0.14f, 0f, 16775146, 14608116, at);
        }
    }

    private static float fanAt(float at) {
        // A smoothstep of at, so the fan angle eases from 1.62 at the root to 0.18 at the tip.
        float s = at * at * (3f - 2f * at);
        return Mth.lerp(s, 1.62f, 0.18f);
    }

    private static float foldAt(float at) {
        return -1.5708f + 0.28f * at;
    }

    /** Lays one feather as strips of places; a wide feather's last strip stops short of the tip. */
    private void addFeather(byte kind, float at, float len, int width, float fanAngle, float foldAngle, float curve,
            float back, int baseColor, int tipColor, float reachBase) {
        int steps = Math.max(1, Math.round(len / spacing));
        for (int i = 0; i < steps; i++) {
            float a = (i + 0.5f) / steps;
            for (int c = 0; c < width; c++) {
                // The last column is skipped past a = 0.76, so the tip narrows; with width 2 and
                // 10 steps, the places at a = 0.85 and a = 0.95 keep only column 0.
                if (c != width - 1 || width <= 1 || !(a > 0.76f)) {
                    int k = grow();
                    u[k] = at;
                    along[k] = a;
                    length[k] = len;
                    // Centres the columns on the feather axis; width 2 gives offsets of -0.475 and
                    // +0.475 spacing.
                    across[k] = (c - (width - 1) * 0.5f) * spacing * 0.95f;
                    depth[k] = back;
                    fan[k] = fanAngle;
                    fold[k] = foldAngle;
                    bend[k] = curve;
                    layer[k] = kind;
                    // Reach grows with distance along the feather: reachBase plus 0.6 of the
                    // feather's length in bone lengths at a, clamped to [0, 1].
                    reach[k] = Mth.clamp(reachBase + a * len / BONE * 0.6f, 0f, 1f);
                    int mixed = mix(baseColor, tipColor, a);
                    if (kind == EDGE) {
                        // The edge switches colour at its midpoint instead of blending.
                        mixed = a < 0.5f ? baseColor : tipColor;
                    }
                    color[k] = shade(mixed, 0.97f + 0.06f * hash(k));
                }
            }
        }
    }

    private int grow() {
        if (count == u.length) {
            // All eleven arrays grow together, doubling from at least 256, so one index stays
            // valid in each of them.
            int size = Math.max(256, count * 2);
            u = Arrays.copyOf(u, size);
            along = Arrays.copyOf(along, size);
            length = Arrays.copyOf(length, size);
            across = Arrays.copyOf(across, size);
            depth = Arrays.copyOf(depth, size);
            fan = Arrays.copyOf(fan, size);
            fold = Arrays.copyOf(fold, size);
            bend = Arrays.copyOf(bend, size);
            reach = Arrays.copyOf(reach, size);
            layer = Arrays.copyOf(layer, size);
            color = Arrays.copyOf(color, size);
        }
        return count++;
    }

    private static int mix(int a, int b, float t) {
        int r = Math.round(Mth.lerp(t, a >> 16 & 0xff, b >> 16 & 0xff));
        int g = Math.round(Mth.lerp(t, a >> 8 & 0xff, b >> 8 & 0xff));
        int bl = Math.round(Mth.lerp(t, a & 0xff, b & 0xff));
        return r << 16 | g << 8 | bl;
    }

    private static int shade(int rgb, float f) {
        // Each channel is scaled and capped at 255; addFeather passes factors from 0.97 up to just
        // under 1.03.
        int r = Math.min(255, Math.round((rgb >> 16 & 0xff) * f));
        int g = Math.min(255, Math.round((rgb >> 8 & 0xff) * f));
        int b = Math.min(255, Math.round((rgb & 0xff) * f));
        return r << 16 | g << 8 | b;
    }

    /** A stable pseudo-random value in [0, 1) per place index. */
    private static float hash(int k) {
        int h = k * -1640531535 + 2135587861;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        // Keeps the top 24 bits of the mixed value and divides by 2^24, giving a value in [0, 1).
        return (h >>> 8) / 16777216f;
    }

}
