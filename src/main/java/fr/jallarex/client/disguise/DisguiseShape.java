package fr.jallarex.client.disguise;

import fr.jallarex.client.swarm.Swarm;

import it.unimi.dsi.fastutil.ints.IntArrays;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Which source texel each swarm slot shows, and when each slot forms, flushes and breaks.
 */
public final class DisguiseShape {
    /** The static part of the formation timeline; per-slot jitter from the swarm is added around these waves
     *  by {@link #schedule}. */
    public record Timing(float wave, float hold, float flushWave, float flushTime, float breakWave) {
        /** Timing for a block disguise. */
        public static final Timing BLOCK = new Timing(0.40F, 0.35F, 0.25F, 0.15F, 0.35F);
        /** Timing for a fluid disguise — slower than {@link #BLOCK}. */
        public static final Timing FLUID = new Timing(0.60F, 0.70F, 0.40F, 0.20F, 0.50F);

        /** Length of the forming sequence, including the per-slot jitter. */
        public float forming() { return wave + 0.08F + hold + flushWave + 0.04F + flushTime; }

        /** Length of the breaking sequence, including the per-slot jitter. */
        public float breaking() { return unflush() + breakWave + 0.06F; }

        /**
         * Time the unflush takes, jitter included: 0.25 + 0.04 + 0.15 = 0.44 for BLOCK, making
         * BLOCK's breaking 0.44 + 0.35 + 0.06 = 0.85. BLOCK's forming is 0.40 + 0.08 + 0.35 + 0.25
         * + 0.04 + 0.15 = 1.27.
         */
        private float unflush() { return flushWave + 0.04F + flushTime; }
    }

    public final BlockSkin skin;
    public final Timing timing;
    /** True for a spread (fluid); false for body and frame shapes. */
    public final boolean leavesBody;
    /** Tile patches, set only by {@code forSpread} when the source has more tiles than the swarm has slots. */
    @Nullable
    private TilePatches patches;
    private static final int LAYERS = 16;
    private static final float MERGE_DELAY = 0.1F;

    /** Which source texel each swarm slot shows, -1 for none. */
    public final int[] texelOf;
    /** Whether a slot owns its texel. A repeated slot shares a texel another slot already shows. */
    public final boolean[] primary;
    // When each slot becomes the block while forming, and leaves it while breaking.
    public final float[] formAt, breakAt;
    /** When each slot's flush starts while forming, and its unflush while breaking. */
    public final float[] flushAt, unflushAt;

    /** What this shape was built from. */
    public final Object owner;

    private DisguiseShape(BlockSkin skin, int slots, Object owner, Timing timing, boolean leavesBody) {
        this.skin = skin;
        this.owner = owner;
        this.timing = timing;
        this.leavesBody = leavesBody;
        texelOf = new int[slots];
        primary = new boolean[slots];
        formAt = new float[slots]; breakAt = new float[slots];
        flushAt = new float[slots]; unflushAt = new float[slots];
    }

    /** Schedules one slot from its height in the body and in the block, jittered by the swarm's per-slot
     *  draws. */
    private void schedule(int slot, float formedAt, float flushedAt, Swarm swarm) {
        // The jitter scales 0.08, 0.04 and 0.06 used here must match the constants in forming(),
        // breaking() and unflush().
        formAt[slot] = formedAt * timing.wave() + swarm.r0[slot] * 0.08F;
        // Flushing starts only after wave + 0.08 + hold, then spreads by flush height. For BLOCK
        // with flushedAt 0.5: 0.40 + 0.08 + 0.35 + 0.125 = 0.955, before jitter.
        flushAt[slot] = timing.wave() + 0.08F + timing.hold() + flushedAt * timing.flushWave() + swarm.r2[slot] * 0.04F;
        // Breaking runs the flush in reverse: the highest texels unflush first.
        unflushAt[slot] = (1F - flushedAt) * timing.flushWave() + swarm.r2[slot] * 0.04F;
        // Breaking waits for the whole unflush. Slots that formed last, with formedAt near 1,
        // break first.
        breakAt[slot] = timing.unflush() + (1F - formedAt) * timing.breakWave() + swarm.r1[slot] * 0.06F;
    }

    /**
     * Pairs the body's slots with the block's texels, both ordered by height layer and then by angle. Slots
     * outnumbering texels repeat them.
     */
    public static DisguiseShape forBody(Swarm swarm, BlockSkin skin) {
        int slots = swarm.size;
        DisguiseShape shape = new DisguiseShape(skin, slots, swarm, Timing.BLOCK, false);
        // With an empty skin every slot stays -1 and flushes at the middle height 0.5.
        Arrays.fill(shape.texelOf, -1);
        float[] h = new float[skin.count];
        if (skin.count > 0) {
            // Both lists are sorted by the same key, so similar ranks sit at similar height and
            // angle.
            int[] order = pairingOrder(slots, swarm.cubeLayout.x, swarm.cubeLayout.y, swarm.cubeLayout.z, null);
            int[] swirl = pairingOrder(skin.count, skin.x, skin.y, skin.z, h);
            boolean[] taken = new boolean[skin.count];
            for (int slot = 0; slot < slots; slot++) {
                // Maps a slot's rank to a texel rank proportionally; long keeps slot * count from
                // overflowing. With 100 slots and 40 texels, slot 50 takes rank 20. When slots
                // outnumber texels, the first slot to take a texel is primary.
                int texel = swirl[(int) ((long) slot * skin.count / slots)];
                int s = order[slot];
                shape.texelOf[s] = texel;
                shape.primary[s] = !taken[texel];
                taken[texel] = true;
            }
        }
        for (int slot = 0; slot < slots; slot++) {
            int t = shape.texelOf[slot];
            // Body height y / 0.9 + 0.5, clamped: y = -0.45 gives 0, y = 0.45 gives 1.
            float reveal = Mth.clamp(swarm.cubeLayout.y[slot] / 0.9F + 0.5F, 0, 1);
            shape.schedule(slot, reveal, t >= 0 ? h[t] : 0.5F, swarm);
        }
        return shape;
    }

    /**
     * Orders {@code n} items with positions {@code px/py/pz} by height layer, then by angle around the vertical
     * axis. Returns item indices in that order; {@code heights} (when given) gets each item's normalised height.
     */
    private static int[] pairingOrder(int n, float[] px, float[] py, float[] pz, @Nullable float[] heights) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, py[i]);
            max = Math.max(max, py[i]);
        }
        // A floor on the span keeps a flat set from dividing by zero; every item then gets height
        // 0.
        float span = Math.max(0.0001F, max - min);
        int[] band = new int[n]; float[] ang = new float[n]; int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            float h = (py[i] - min) / span;
            if (heights != null) heights[i] = h;
            // Clamps the top item, whose height is exactly 1, into layer 15 rather than a 17th
            // layer.
            band[i] = Math.min(LAYERS - 1, (int) (h * LAYERS));
            ang[i] = (float) Mth.atan2(pz[i], px[i]);
            order[i] = i;
        }
        IntArrays.quickSort(order, (a, b) -> band[a] != band[b]
                ? Integer.compare(band[a], band[b]) : Float.compare(ang[a], ang[b]));
        return order;
    }

    /**
     * Spreads a source's texels over the swarm in the given reveal order. With more texels than slots, each slot
     * covers a run of texels; otherwise texels repeat across slots.
     */
    public static DisguiseShape forSpread(Swarm swarm, BlockSkin skin, int[] path) {
        int slots = swarm.size;
        DisguiseShape shape = new DisguiseShape(skin, slots, swarm, Timing.FLUID, /*leavesBody*/ true);
        Arrays.fill(shape.texelOf, -1);
        int n = path.length;
        float[] spotH = new float[skin.count];
        if (n > 0) {
            float[] x = new float[n], ry = new float[n], z = new float[n];
            for (int i = 0; i < n; i++) {
                int t = path[i];
                x[i] = skin.x[t]; z[i] = skin.z[t];
                // Horizontal distance is passed as the height, so the spread is layered in rings
                // outward rather than by y.
                ry[i] = (float) Math.sqrt(x[i] * x[i] + z[i] * z[i]);
                // A tile's place along the reveal path, 0 for the first and 1 for the last; a
                // single tile gets 0.
                spotH[t] = n > 1 ? (float) i / (n - 1) : 0;
            }
            int[] order = pairingOrder(slots, swarm.cubeLayout.x, swarm.cubeLayout.y, swarm.cubeLayout.z, null);
            int[] shuffle = pairingOrder(n, x, ry, z, null);
            if (n > slots) {
                shape.patches = patchesOf(shape, order, shuffle, path);
            } else {
                boolean[] taken = new boolean[skin.count];
                for (int slot = 0; slot < slots; slot++) {
                    // shuffle holds positions in path, not texel indices.
                    int texel = path[shuffle[(int) ((long) slot * n / slots)]];
                    int s = order[slot];
                    shape.texelOf[s] = texel;
                    shape.primary[s] = !taken[texel];
                    taken[texel] = true;
                }
            }
        }
        for (int slot = 0; slot < slots; slot++) {
            int t = shape.texelOf[slot];
            float r = Mth.clamp(swarm.cubeLayout.y[slot] / 0.9F + 0.5F, 0, 1);
            shape.schedule(slot, r, t >= 0 ? spotH[t] : 0, swarm);
            // The third time is when the slot's unflush ends.
            if (shape.patches != null) shape.patches.schedule(slot, shape.formAt[slot], shape.flushAt[slot],
                    shape.unflushAt[slot] + shape.timing.flushTime(), shape.breakAt[slot]);
        }
        return shape;
    }

    /** Gives each slot a contiguous run of texels and shows the middle one. */
    private static TilePatches patchesOf(DisguiseShape shape, int[] order, int[] shuffle, int[] path) {
        int slots = order.length, n = shuffle.length;
        int[] b0 = new int[slots], b1 = new int[slots], swirl = new int[n];
        for (int i = 0; i < n; i++) swirl[i] = path[shuffle[i]];
        for (int slot = 0; slot < slots; slot++) {
            int s = order[slot];
            // Half-open runs [b0, b1) cover 0..n with no gap or overlap. With n = 10 and 4 slots:
            // [0,2), [2,5), [5,7), [7,10). Because n > slots, no run is empty. The middle of [2,5)
            // is 3.
            b0[s] = (int) ((long) slot * n / slots);
            b1[s] = (int) ((long) (slot + 1) * n / slots);
            shape.texelOf[s] = swirl[(b0[s] + b1[s] - 1) / 2];
            shape.primary[s] = true;
        }
        return new TilePatches(b0, b1, swirl, slots);
    }

    /** The tile patches, or null when this shape has none. */
    @Nullable
    public TilePatches patches() { return patches; }

    /**
     * Scatters the skin's texels over the slots, using {@code body}'s timing.
     */
    public static DisguiseShape forFrame(Swarm swarm, BlockSkin skin, DisguiseShape body) {
        int slots = swarm.size;
        DisguiseShape shape = new DisguiseShape(skin, slots, swarm, body.timing, /*leavesBody*/ false);
        for (int slot = 0; slot < slots; slot++) {
            // slot * 7919 is taken as a long, then modulo count, giving an index in 0..count-1.
            shape.texelOf[slot] = skin.count > 0 ? (int) (slot * 7919L % skin.count) : -1;
            shape.primary[slot] = true;
            float r = (float) slot / Math.max(1, slots);
            shape.schedule(slot, r, r, swarm);
        }
        return shape;
    }

    /** Is this slot showing the block at {@code elapsed}? */
    public boolean isBlock(int slot, boolean forming, float elapsed) {
        return forming ? elapsed >= formAt[slot] : elapsed < breakAt[slot];
    }

    /** A slot's scale at {@code elapsed}: 1 for a primary slot; a repeated slot shrinks away while forming and
     *  grows back while breaking. */
    public float size(int slot, boolean forming, float elapsed) {
        if (primary[slot]) return 1F;
        float p;
        // Forming shrinks from MERGE_DELAY after formAt until flushAt. The denominator is at least
        // MERGE_DELAY, so it is never zero or negative.
        if (forming) { float w0 = formAt[slot] + MERGE_DELAY; p = 1F - (elapsed - w0) / Math.max(MERGE_DELAY, flushAt[slot] - w0); }
        else p = (elapsed - unflushAt[slot]) / (timing.flushTime() + 0.15F);
        p = Math.max(0, Math.min(1, p));
        // Smoothstep: p = 0.5 gives 0.5, p = 0.25 gives 0.15625.
        return p * p * (3 - 2 * p);
    }

    /** How far a slot has flushed, from 0 to 1. */
    public float flush(int slot, boolean forming, float elapsed) {
        // Forming runs 0 to 1 from flushAt over flushTime; breaking runs 1 to 0 from unflushAt.
        float p = forming
                ? (elapsed - flushAt[slot]) / timing.flushTime()
                : 1F - (elapsed - unflushAt[slot]) / timing.flushTime();
        p = Math.max(0, Math.min(1, p));
        return p * p * (3 - 2 * p); // smoothstep, to ease the flush in and out
    }
}
