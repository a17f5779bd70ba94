package fr.jallarex.client.swarm;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.util.Mth;

/**
 * The clinging Swarm form: splits body voxels and skin texels into matching height bands and,
 * inside each band, rank-matches them by angle around their centres, so each voxel gets a texel
 * to sit on. Voxels that share a texel stack outward along its normal.
 */
final class SmotherShell {
    /**
     * Upper limit on height bands; assign() also keeps every band at about eight or more items.
     */
    private static final int BANDS = 12;

    private final int size;
    private final int[] slot;   // voxel -> texel index
    private final int[] layer;  // voxel -> which texel of the stack it takes (0 = bottom)
    private boolean on;
    private int layoutId = -1;
    private int layoutCount = -1;
    private float cover = 1f;
    private float pixel = 1f / 16f;

    SmotherShell(int size) {
        this.size = size;
        slot = new int[size];
        layer = new int[size];
    }

    /**
     * Refresh the assignment when the skin changes (new layout) or the texel count does; keeping
     * it otherwise makes a paused smother stand still.
     */
    void begin(BodyFrame frame, Swarm.Motion m) {
        BodyFrame sf = m.smotherFrame;
        if (m.smother > 0 && sf != null && sf.count > 0 && frame.count > 0) {
            // Reassign only when the shell turns on, the layout id changes or the texel count
            // changes. Otherwise slots and layers stay fixed.
            if (!on || m.smotherLayout != layoutId || sf.count != layoutCount) {
                assign(frame, sf);
            }
            on = true;
            layoutId = m.smotherLayout;
            layoutCount = sf.count;
        } else if (m.smother <= 0) {
            on = false;
        }
    }

    boolean active() {
        return on;
    }

    /**
     * Ratio of the skin's area to the area the body's pixels cover, clamped to [1, 2.4]; scales
     * how far the shell stands off the surface.
     */
    float cover() {
        return cover;
    }

    /**
     * Writes the shell target for voxel {@code i} and returns its weight.
     */
    float target(Swarm s, int i, Swarm.Motion m, BodyFrame frame, float[] out) {
        if (!on || i >= frame.count) {
            return 0;
        }
        BodyFrame sf = m.smotherFrame;
        // Slots were filled against an earlier texel count, so they can point past the current
        // skin frame.
        if (sf == null || slot[i] >= sf.count) {
            return 0;
        }
        // Each voxel joins once the smother progress passes its height-biased rank; the height
        // order is flipped while forming.
        float rank = 0.7f * (m.smotherForming ? 1f - frame.height(i) : frame.height(i)) + 0.3f * s.r1[i];
        // Rank runs from 0 to 1. A rank-0 voxel starts as soon as smother is above 0 and is full
        // at 0.625. A rank-1 voxel starts at 0.375 and is full at 1.
        float w = Swarm.smooth(Mth.clamp(m.smother * 1.6f - rank * 0.6f, 0f, 1f));
        if (w <= 0) {
            return 0;
        }
        int t = slot[i];
        float nx = sf.nx[t], ny = sf.ny[t], nz = sf.nz[t];
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero-length normal is left unnormalised, so the voxel sits on the texel centre plus
        // the wobble offset.
        if (len > 1e-6f) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        // Layered shells: voxels stacked on one texel sit further out along its normal, with a
        // slight breathing wobble.
        float breathe = Mth.sin(m.time * 4f + s.r2[i] * (float) Math.PI * 2f) * 0.012f;
        // Squeeze pulls the shell tighter to the surface.
        float depth = pixel * cover * (0.5f + layer[i] * 1f) * (1f - 0.7f * m.smotherSqueeze) + breathe;
        out[0] = m.smotherX + sf.cx[t] + nx * depth;
        out[1] = m.smotherY + sf.cy[t] + ny * depth;
        out[2] = m.smotherZ + sf.cz[t] + nz * depth;
        return w;
    }

    private void assign(BodyFrame frame, BodyFrame sf) {
        int n = Math.min(size, frame.count);
        int nt = sf.count;
        Integer[] byHeightBody = sortedByHeight(frame, n);
        Integer[] byHeightTex = sortedByHeight(sf, nt);
        float cbx = mean(frame.cx, n), cbz = mean(frame.cz, n);
        float ctx = mean(sf.cx, nt), ctz = mean(sf.cz, nt);
        int[] taken = new int[nt];
        // For example, n = 200 and nt = 64 give 64 / 8 = 8 bands. Fewer than 16 of either gives
        // one band.
        int bands = Math.min(BANDS, Math.max(1, Math.min(n, nt) / 8));
        for (int b = 0; b < bands; b++) {
            // Integer split bounds tile the sorted order with no gaps or overlaps. A slice can
            // still be empty, and empty slices are skipped.
            Integer[] body = Arrays.copyOfRange(byHeightBody, b * n / bands, (b + 1) * n / bands);
            Integer[] tex = Arrays.copyOfRange(byHeightTex, b * nt / bands, (b + 1) * nt / bands);
            if (body.length == 0 || tex.length == 0) {
                continue;
            }
            Arrays.sort(body, Comparator.comparingDouble(i -> Math.atan2(frame.cz[i] - cbz, frame.cx[i] - cbx)));
            Arrays.sort(tex, Comparator.comparingDouble(i -> Math.atan2(sf.cz[i] - ctz, sf.cx[i] - ctx)));
            for (int k = 0; k < body.length; k++) {
                // Maps body rank k onto the texel rank. 10 voxels over 4 texels take texels
                // 0,0,0,1,1,2,2,2,3,3. The long product keeps k * length from overflowing.
                int t = tex[(int) ((long) k * tex.length / body.length)];
                slot[body[k]] = t;
                // The texels' existing stack count becomes this voxel's layer, so stacked voxels
                // get layers 0, 1, 2 and so on.
                layer[body[k]] = taken[t]++;
            }
        }
        pixel = meanEdge(frame, n);
        float area = 0;
        for (int t = 0; t < nt; t++) {
            area += edge(sf.ux[t], sf.uy[t], sf.uz[t]) * edge(sf.vx[t], sf.vy[t], sf.vz[t]);
        }
        // Scale the shell so the body's pixels spread over the skin's area.
        cover = Mth.clamp(0.95f * (float) Math.sqrt(area / Math.max(1e-6f, n * pixel * pixel)), 1f, 2.4f);
    }

    private static Integer[] sortedByHeight(BodyFrame f, int n) {
        Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        // Descending y, so band 0 is the top.
        Arrays.sort(idx, Comparator.comparingDouble(i -> -f.cy[i]));
        return idx;
    }

    private static float mean(float[] v, int n) {
        float s = 0;
        for (int i = 0; i < n; i++) {
            s += v[i];
        }
        return n > 0 ? s / n : 0;
    }

    private static float meanEdge(BodyFrame f, int n) {
        float s = 0;
        for (int i = 0; i < n; i++) {
            s += edge(f.ux[i], f.uy[i], f.uz[i]);
        }
        // An empty frame falls back to 1/16, the same as the initial pixel.
        return n > 0 ? s / n : 0.0625f;
    }

    private static float edge(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
