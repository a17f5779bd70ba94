package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
 * A path recorded along surfaces: a ring buffer of points with their surface normals and arc
 * length, sampled at distances behind an eased head.
 */
public final class SurfacePath {
    /** Points closer than this on the same plane are merged into the last point. */
    private static final double SPACING = 0.04;
    /** Normal dot product above which two points count as lying on the same plane. */
    private static final double SAME_NORMAL = 0.99;
    /** Extra arc length kept beyond the trail length. */
    private static final double KEEP_MARGIN = 1.0;
    /**
     * Arc length the ring keeps from its oldest point to its newest.
     */
    private final double keep;

    private int capacity = 256;
    private double[] x = new double[capacity];
    private double[] y = new double[capacity];
    private double[] z = new double[capacity];
    private double[] arc = new double[capacity];
    private float[] nx = new float[capacity];
    private float[] ny = new float[capacity];
    private float[] nz = new float[capacity];
    /** Ring storage: slot of the oldest point and number of points. */
    private int start;
    private int count;
    /** Eased arc length of the head; lags the newest point. */
    private double shownHead;
    private final double[] sampleOut = new double[3];

    public SurfacePath(float trailLength) {
        keep = trailLength + KEEP_MARGIN;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public void clear() {
        count = 0;
        start = 0;
        shownHead = 0;
    }

    public float length() {
        // Measured to the eased head rather than the newest point, so it trails while the head
        // catches up.
        return count == 0 ? 0 : (float) (shownHead - arc[index(0)]);
    }

    public float traveled() {
        return (float) shownHead;
    }

    public void push(double rx, double ry, double rz, float rnx, float rny, float rnz) {
        if (count == 0) {
            add(rx, ry, rz, rnx, rny, rnz, 0);
            shownHead = 0;
            return;
        }
        int tail = index(count - 1);
        float sameness = nx[tail] * rnx + ny[tail] * rny + nz[tail] * rnz;
        // Near-parallel and near-opposite normals both count as the same plane. Only real turns
        // insert a corner.
        if (sameness < SAME_NORMAL && sameness > -SAME_NORMAL) {
            // The surface has turned: insert a corner point where the last point, moved along the
            // new normal, meets the new plane, then add the new point.
            double d = (rx - x[tail]) * rnx + (ry - y[tail]) * rny + (rz - z[tail]) * rnz;
            double sx = x[tail] + rnx * d, sy = y[tail] + rny * d, sz = z[tail] + rnz * d;
            // The corner carries the averaged normal of both planes.
            float mx = nx[tail] + rnx, my = ny[tail] + rny, mz = nz[tail] + rnz;
            float len = Mth.sqrt(mx * mx + my * my + mz * mz);
            // Skip the corner if it coincides with the last point or the two normals cancel out.
            if (distance(tail, sx, sy, sz) > 1e-3 && len > 1e-3) {
                add(sx, sy, sz, mx / len, my / len, mz / len,
                        arc[tail] + distance(tail, sx, sy, sz));
                tail = index(count - 1);
            }
            add(rx, ry, rz, rnx, rny, rnz, arc[tail] + distance(tail, rx, ry, rz));
            return;
        }
        double step = distance(tail, rx, ry, rz);
        // count > 1 is needed because the point before the last is read.
        if (step < SPACING && count > 1) {
            // Still close to the previous point on the same plane: move the last point instead
            // of adding a new one.
            int prev = index(count - 2);
            float facing = nx[prev] * rnx + ny[prev] * rny + nz[prev] * rnz;
            // The previous point must also be near and coplanar. Moving the tail then keeps stored
            // points at least SPACING apart, and arc is remeasured from prev.
            if (facing >= SAME_NORMAL && distance(prev, rx, ry, rz) < SPACING) {
                x[tail] = rx; y[tail] = ry; z[tail] = rz;
                arc[tail] = arc[prev] + distance(prev, rx, ry, rz);
                return;
            }
        }
        // Near-zero steps are dropped so segments keep a usable span.
        if (step > 1e-4) {
            add(rx, ry, rz, rnx, rny, rnz, arc[tail] + step);
        }
    }

    /** Ease the shown head toward the newest point. */
    public void ease(float dt, float rate) {
        if (count == 0) return;
        double target = arc[index(count - 1)];
        // Frame-rate independent easing closes a fraction 1 - e^(-dt * rate) of the gap. dt = 0.05
        // and rate = 10 close about 39%.
        shownHead += (target - shownHead) * (1 - Math.exp(-dt * rate));
        // Also snaps when the head is past the target, which happens after the last point was
        // moved back.
        if (target - shownHead < 1e-4) shownHead = target;
    }

    /**
     * Fill {@code out} with position (relative to {@code (originX, originY, originZ)}), unit
     * normal and unit track direction at {@code behind} blocks behind the shown head. The track
     * is blended with the neighbouring segment, extended backward past the oldest point, and
     * projected onto the plane of the normal.
     */
    public void sample(float behind, double originX, double originY, double originZ,
                       float fallbackX, float fallbackZ, float[] out) {
        // dist can fall before the oldest point or below 0. find then returns 0 and the deficit
        // below extends the track.
        double dist = shownHead - behind;
        int i = find(dist);
        int i0 = index(i);
        // With one point, i0 == i1 and t is 0.
        int i1 = index(Math.min(i + 1, count - 1));
        double span = arc[i1] - arc[i0];
        double t = span > 1e-6 ? Mth.clamp((dist - arc[i0]) / span, 0, 1) : 0;
        // Normal interpolated between the two bracketing points.
        float rnx = Mth.lerp((float) t, nx[i0], nx[i1]);
        float rny = Mth.lerp((float) t, ny[i0], ny[i1]);
        float rnz = Mth.lerp((float) t, nz[i0], nz[i1]);
        // The small addend avoids dividing by zero when the two normals cancel.
        float rl = Mth.sqrt(rnx * rnx + rny * rny + rnz * rnz) + 1e-6f;
        rnx /= rl; rny /= rl; rnz /= rl;
        double ex, ey, ez;
        direction(i, sampleOut);
        ex = sampleOut[0];
        ey = sampleOut[1];
        ez = sampleOut[2];
        // The blend weight grows to 0.5 at the segment end, meeting the neighbour halfway. i + 2 <
        // count ensures a next segment exists.
        if (i + 2 < count && t > 0.5) {
            // Past the middle of the segment: blend toward the next segment's direction.
            direction(i + 1, sampleOut);
            double w = t - 0.5;
            ex += (sampleOut[0] - ex) * w;
            ey += (sampleOut[1] - ey) * w;
            ez += (sampleOut[2] - ez) * w;
        } else if (i > 0 && t < 0.5) {
            direction(i - 1, sampleOut);
            double w = 0.5 - t;
            ex += (sampleOut[0] - ex) * w;
            ey += (sampleOut[1] - ey) * w;
            ez += (sampleOut[2] - ez) * w;
        }
        // No usable track from the path, so use the caller's horizontal direction.
        if (ex * ex + ey * ey + ez * ez < 1e-8) {
            ex = fallbackX;
            ey = 0;
            ez = fallbackZ;
        }
        double px = Mth.lerp(t, x[i0], x[i1]);
        double py = Mth.lerp(t, y[i0], y[i1]);
        double pz = Mth.lerp(t, z[i0], z[i1]);
        // Before the oldest point: extend backward along the track.
        double deficit = arc[index(0)] - dist;
        if (deficit > 0) {
            px -= ex * deficit;
            py -= ey * deficit;
            pz -= ez * deficit;
        }
        // Project the track onto the surface plane.
        double dn = ex * rnx + ey * rny + ez * rnz;
        ex -= rnx * dn;
        ey -= rny * dn;
        ez -= rnz * dn;
        double len = Math.sqrt(ex * ex + ey * ey + ez * ez);
        if (len < 1e-4) {
            // The track is parallel to the normal: fall back to a fixed tangent of the plane.
            boolean flat = Math.abs(rny) > 0.7f;
            ex = flat ? 1 : -rnz;
            ey = 0;
            ez = flat ? 0 : rnx;
            len = Math.sqrt(ex * ex + ez * ez) + 1e-9;
        }
        out[0] = (float) (px - originX);
        out[1] = (float) (py - originY);
        out[2] = (float) (pz - originZ);
        out[3] = rnx;
        out[4] = rny;
        out[5] = rnz;
        out[6] = (float) (ex / len);
        out[7] = (float) (ey / len);
        out[8] = (float) (ez / len);
    }

    /**
     * Fill {@code out} with the unit direction of segment i (clamped to the last segment); zero
     * with fewer than two points or a degenerate segment.
     */
    private void direction(int i, double[] out) {
        if (count < 2) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return;
        }
        // Indices past the last segment reuse it.
        int c = Math.min(i, count - 2);
        int i0 = index(c);
        int i1 = index(c + 1);
        double tx = x[i1] - x[i0], ty = y[i1] - y[i0], tz = z[i1] - z[i0];
        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (len < 1e-9) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            return;
        }
        out[0] = tx / len;
        out[1] = ty / len;
        out[2] = tz / len;
    }

    /** Index of the last point at or before targetDist, capped so a following point exists. */
    private int find(double targetDist) {
        int lo = 0, hi = count - 1;
        // Also covers an empty path, where hi would be -1.
        if (count <= 1 || targetDist <= arc[index(0)]) {
            return 0;
        }
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo = mid.
            int mid = (lo + hi + 1) >>> 1;
            if (arc[index(mid)] <= targetDist) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // Never the last point while two exist, so i + 1 stays valid.
        return Math.min(lo, Math.max(0, count - 2));
    }

    private void add(double rx, double ry, double rz, float rnx, float rny, float rnz, double length) {
        if (count == capacity) {
            // Full: drop the oldest point if the rest still covers keep, otherwise grow.
            if (count > 0 && arc[index(count - 1)] - arc[index(1)] > keep) {
                start = (start + 1) % capacity;
                count--;
            } else {
                grow();
            }
        }
        int p = index(count++);
        x[p] = rx;
        y[p] = ry;
        z[p] = rz;
        nx[p] = rnx;
        ny[p] = rny;
        nz[p] = rnz;
        arc[p] = length;
        // Trims old points while the rest exceeds keep. At least two points always remain.
        while (count > 2 && arc[index(count - 1)] - arc[index(1)] > keep) {
            start = (start + 1) % capacity;
            count--;
        }
    }

    /** Double the ring, unrolling it so the oldest point sits at slot 0. */
    private void grow() {
        int bigger = capacity * 2;
        double[] x2 = new double[bigger], y2 = new double[bigger], z2 = new double[bigger], arc2 = new double[bigger];
        float[] nx2 = new float[bigger], ny2 = new float[bigger], nz2 = new float[bigger];
        for (int k = 0; k < count; k++) {
            int p = index(k);
            x2[k] = x[p];
            y2[k] = y[p];
            z2[k] = z[p];
            arc2[k] = arc[p];
            nx2[k] = nx[p];
            ny2[k] = ny[p];
            nz2[k] = nz[p];
        }
        x = x2;
        y = y2;
        z = z2;
        arc = arc2;
        nx = nx2;
        ny = ny2;
        nz = nz2;
        capacity = bigger;
        start = 0;
    }

    private int index(int k) {
        return (start + k) % capacity;
    }

    private double distance(int p, double rx, double ry, double rz) {
        double dx = rx - x[p], dy = ry - y[p], dz = rz - z[p];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
