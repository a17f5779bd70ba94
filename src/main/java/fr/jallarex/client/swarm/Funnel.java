package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
    A flight through holes: each particle approaches its nearest hole, crosses it along the travel direction and emerges on a curve toward its home.
*/
final class Funnel {
    /** Hole centres x/y/z, flattened. */
    private final float[] holes;
    /** Half-length of the passage through each hole. */
    private final float reach;
    /**
     * The passage extends reach along (dirX, dirZ) on each side of the hole centre.
     */
    private final float dirX;
    private final float dirZ;
    /** Which hole each particle goes through: the nearest one in the plane across the travel direction. */
    private final int[] holeOf;
    /** Phase lengths: reaching the hole, crossing it, emerging to home. */
    private final float[] approach;
    private final float[] cross;
    private final float[] emerge;
    /** Control-point offset of the emerging curve. */
    private final float[] bendX;
    private final float[] bendY;
    private final float[] bendZ;

    private Funnel(int size, float[] holes, float reach, float dirX, float dirZ) {
        this.holes = holes;
        this.reach = reach;
        this.dirX = dirX;
        this.dirZ = dirZ;
        holeOf = new int[size];
        approach = new float[size];
        cross = new float[size];
        emerge = new float[size];
        bendX = new float[size];
        bendY = new float[size];
        bendZ = new float[size];
    }

    /**
        Plans the flight through the holes toward the offset (dx, dy, dz); `dirX/dirZ` is the travel direction through the holes.
        Fills in each particle's departure time and duration.
    */
    static Funnel plan(Swarm swarm, BodyFrame body, float startTime, float[] holes, float dirX, float dirZ, float depth, float dx, float dy, float dz, float[] departAt, float[] duration) {
        int n = swarm.size;
        // The holes are cloned, so followAnchor shifts only this copy; reach is the depth plus a
        // 0.04 margin.
        Funnel f = new Funnel(n, holes.clone(), depth + 0.04f, dirX, dirZ);
        float sx = -dirZ, sz = dirX; // the across axis
        int holeCount = holes.length / 3;
        float[] swallow = new float[n];
        float furthest = 0.001f;
        for (int k = 0; k < n; k++) {
            // Project onto the plane across the travel direction and pick the nearest hole.
            float across = body.cx[k] * sx + body.cz[k] * sz;
            float up = body.cy[k];
            float best = Float.MAX_VALUE;
            for (int h = 0; h < holeCount; h++) {
                float hx = holes[3 * h] * sx + holes[3 * h + 2] * sz;
                float hy = holes[3 * h + 1];
                float d = (hx - across) * (hx - across) + (hy - up) * (hy - up);
                // Strict comparison sends a tie to the lower-index hole.
                if (d < best) {
                    best = d;
                    f.holeOf[k] = h;
                }
            }
            int h = 3 * f.holeOf[k];
            // Distance to the entrance, which lies reach behind the hole centre.
            float ax = holes[h] - dirX * f.reach - body.cx[k];
            float ay = holes[h + 1] - body.cy[k];
            float az = holes[h + 2] - dirZ * f.reach - body.cz[k];
            swallow[k] = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            furthest = Math.max(furthest, swallow[k]);
        }
        float speed = 2.5f;
        for (int k = 0; k < n; k++) {
            // Particles farther from their hole depart later.
            departAt[k] = startTime + 1.2f * swallow[k] / furthest + 0.08f * swarm.r0[k];
            // At 2.5 blocks/s a 5-block approach takes 2 s; the 0.05 s floor keeps the division in
            // place() finite.
            f.approach[k] = Math.max(0.05f, swallow[k] / speed);
            // For example, a reach of 0.54 gives 1.08 / 2.5 = 0.432 s to cross.
            f.cross[k] = 2f * f.reach / speed;
            int h = 3 * f.holeOf[k];
            float ox = holes[h] + dirX * f.reach, oy = holes[h + 1], oz = holes[h + 2] + dirZ * f.reach;
            float ddx = dx + body.cx[k] - ox, ddy = dy + body.cy[k] - oy, ddz = dz + body.cz[k] - oz;
            float landDist = (float) Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
            f.emerge[k] = Math.max(0.08f, landDist / speed) * (0.9f + 0.3f * swarm.r1[k]);
            // The bend is capped at 0.4 and shrinks for landings closer than one block.
            float maxBend = 0.4f * Math.min(1f, landDist);
            // The bend always pushes 0.35 forward along the travel direction, plus a random
            // sideways part.
            f.bendX[k] = dirX * 0.35f + sx * (swarm.r2[k] - 0.5f) * maxBend;
            f.bendY[k] = (swarm.r3[k] - 0.5f) * maxBend;
            f.bendZ[k] = dirZ * 0.35f + sz * (swarm.r2[k] - 0.5f) * maxBend;
            duration[k] = f.approach[k] + f.cross[k] + f.emerge[k];
        }
        return f;
    }

    /** The earliest time any particle comes out of its hole. */
    float firstOut(float[] departAt) {
        // With no particles the result is Float.MAX_VALUE.
        float earliest = Float.MAX_VALUE;
        for (int k = 0; k < departAt.length; k++)
            earliest = Math.min(earliest, departAt[k] + approach[k] + cross[k]);
        return earliest;
    }

    /** Shifts every hole centre with the moved anchor. */
    void followAnchor(float dx, float dy, float dz) {
        for (int h = 0; h < holes.length; h += 3) {
            holes[h] -= dx;
            holes[h + 1] -= dy;
            holes[h + 2] -= dz;
        }
    }

    /** Places the particle on its way: approach the hole entrance → cross to the exit → curve out to home. */
    void place(Swarm s, int k, float time, float departAt, float sx, float sy, float sz, float[] out) {
        int h = 3 * holeOf[k];
        float ix = holes[h] - dirX * reach, iy = holes[h + 1], iz = holes[h + 2] - dirZ * reach;
        float ex = holes[h] + dirX * reach, ey = holes[h + 1], ez = holes[h + 2] + dirZ * reach;
        float t = time - departAt;
        if (t < approach[k]) {
            // u²(2 - u) starts at rest and ends with slope 1, running into the constant-speed
            // crossing.
            float u = t / approach[k], sm = u * u * (2f - u);
            out[0] = Mth.lerp(sm, sx, ix);
            out[1] = Mth.lerp(sm, sy, iy);
            out[2] = Mth.lerp(sm, sz, iz);
        } else if ((t -= approach[k]) < cross[k]) {
            float u = t / cross[k];
            out[0] = Mth.lerp(u, ix, ex);
            out[1] = Mth.lerp(u, iy, ey);
            out[2] = Mth.lerp(u, iz, ez);
        } else {
            // Clamped, so a particle past its emerge time stays on its home.
            float u = Mth.clamp((t - cross[k]) / emerge[k], 0f, 1f);
            float e = 1f - (1f - u) * (1f - u); // quadratic Bézier through the bend, eased out
            float w0 = (1f - e) * (1f - e), w1 = 2f * (1f - e) * e, w2 = e * e;
            // The curve starts at the exit, bows toward exit + bend, and ends on the home point.
            out[0] = w0 * ex + w1 * (ex + bendX[k]) + w2 * s.tx[k];
            out[1] = w0 * ey + w1 * (ey + bendY[k]) + w2 * s.ty[k];
            out[2] = w0 * ez + w1 * (ez + bendZ[k]) + w2 * s.tz[k];
        }
    }
}
