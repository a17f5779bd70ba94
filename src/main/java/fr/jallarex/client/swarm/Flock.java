package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

// The flock flight: particles join a moving formation one by one, travel together along a bowed
// path toward the destination, then leave the formation and settle onto their homes.
final class Flock {
    /** Start and end points of the group path. */
    private float p0x, p0y, p0z, p1x, p1y, p1z;
    /** Height the path bows up by at mid-flight. */
    private final float arc;
    /** Signed sideways bow, along the across axis. */
    private final float sway;
    /** Horizontal axis perpendicular to the heading. */
    private final float acrossX, acrossZ;
    /**
     * Group travel begins 0.33 s after the take-off.
     */
    private final float travelStart;
    /** Duration of the group's travel. */
    private final float travelTime;
    /** Formation slot inside a unit ball: [0] along the heading, [1] sideways, [2] up. */
    private final float[] bx, by, bz;
    /** Per-particle phase for the wobble, spin and landing swirl. */
    private final float[] phase;
    /** When this particle leaves the flock to settle home. */
    private final float[] leaveAt;
    /**
     * Settling length: 0.35 × (0.85 + 0.3 × r2); with r2 = 0.5 it is 0.35 s.
     */
    private final float[] settle;
    /**
     * A copy of the departure times, holding the same values that plan writes into the caller's
     * array.
     */
    private final float[] departAt;
    /** Height of the hop while joining the flock. */
    private final float[] kick;
    /** Frame cached for frameTime: centre, forward, side and up axes, stretch and radius. */
    private float frameTime = Float.NaN;
    private float mx, my, mz;
    private float fx, fy, fz;
    private float sx, sy, sz;
    private float ux, uy, uz;
    private float stretch, radius;

    private Flock(int size, float arc, float sway, float acrossX, float acrossZ, float travelStart, float travelTime) {
        this.arc = arc;
        this.sway = sway;
        this.acrossX = acrossX;
        this.acrossZ = acrossZ;
        this.travelStart = travelStart;
        this.travelTime = travelTime;
        bx = new float[size];
        by = new float[size];
        bz = new float[size];
        phase = new float[size];
        leaveAt = new float[size];
        settle = new float[size];
        departAt = new float[size];
        kick = new float[size];
    }

    /** Plans the flight — path, timing and slots — and fills in each particle's departure time and duration; the per-tick motion is closed-form. */
    static Flock plan(Swarm swarm, BodyFrame body, float startTime, float dx, float dy, float dz, float haloX, float haloY, float haloZ, float[] departAt, float[] duration) {
        int n = swarm.size;
        float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float horizontal = (float) Math.sqrt(dx * dx + dz * dz);
        // When the trip is almost purely vertical, or zero, the heading falls back to +x.
        float tx = horizontal > 0.001f ? dx / horizontal : 1f;
        float tz = horizontal > 0.001f ? dz / horizontal : 0f;
        float travelStart = startTime + 0.33f;
        // Longer trips take longer.
        float travelTime = 0.45f + distance / 34f;
        // Sideways bow, signed by a hash of the start time.
        float sway = (hash(Float.floatToIntBits(startTime), 7) - 0.5f) * 2f * 0.12f * distance;
        // Arc is 0.12 × distance + 0.5; the across axis (-tz, tx) is the horizontal heading turned
        // a quarter turn.
        Flock f = new Flock(n, 0.12f * distance + 0.5f, sway, -tz, tx, travelStart, travelTime);
        // The path starts 0.4 ahead and 1.6 up, and ends 0.3 short of the destination and 1.3 up.
        f.p0x = tx * 0.4f;
        f.p0y = 1.6f;
        f.p0z = tz * 0.4f;
        f.p1x = dx - tx * 0.3f;
        f.p1y = dy + 1.3f;
        f.p1z = dz - tz * 0.3f;

        float[] fromHand = new float[n];
        // Starting above zero keeps the share division finite; if every particle sits on the halo
        // point, every share is 0.
        float furthest = 0.001f;
        for (int k = 0; k < n; k++) {
            float ex = body.cx[k] - haloX;
            float ey = body.cy[k] - haloY;
            float ez = body.cz[k] - haloZ;
            fromHand[k] = (float) Math.sqrt(ex * ex + ey * ey + ez * ez);
            furthest = Math.max(furthest, fromHand[k]);
        }

        float arrive = travelStart + travelTime;
        for (int k = 0; k < n; k++) {
            // Formation slot inside a ball of radius 1 in the body frame.
            float z = hash(k, 11) * 2f - 1f;
            float phi = hash(k, 12) * Mth.TWO_PI;
            float rad = (float) Math.pow(hash(k, 13), 0.5);
            float r = (float) Math.sqrt(1f - z * z);
            f.bx[k] = rad * z;
            f.by[k] = rad * r * Mth.cos(phi);
            f.bz[k] = rad * r * Mth.sin(phi);
            f.phase[k] = hash(k, 14);
            f.kick[k] = 0.2f + 0.4f * hash(k, 15);
            // A particle at the farthest share leaves 0.6 s plus 0.06 × r0 after the start.
            f.departAt[k] = departAt[k] = startTime + Flight.departDelay(fromHand[k] / furthest) + 0.06f * swarm.r0[k];
            // Leave the flock around arrival, staggered by body height, but never sooner than 0.35 s after joining.
            float lead = arrive - 0.15f + 0.35f * body.height(k) + 0.08f * swarm.r1[k];
            // The 0.35 s floor matches the length of the joining hop in place, so settling never
            // begins mid-hop.
            f.leaveAt[k] = Math.max(lead, departAt[k] + 0.35f);
            f.settle[k] = 0.35f * (0.85f + 0.3f * swarm.r2[k]);
            // Duration runs from departure to the end of settling, which is the moment Flight
            // lands the particle.
            duration[k] = f.leaveAt[k] + f.settle[k] - departAt[k];
        }
        return f;
    }

    /** Keeps the flight path in place when the anchor shifts. */
    void followAnchor(float dx, float dy, float dz) {
        p0x -= dx; p0y -= dy; p0z -= dz;
        p1x -= dx; p1y -= dy; p1z -= dz;
        frameTime = Float.NaN; // The cached frame now describes the old anchor.
    }

    /** The particle's position: joining the flock from its start point, flying in its slot, or settling onto its home. */
    void place(Swarm s, int k, float time, float ox, float oy, float oz, float[] out) {
        frame(time);
        float bx = this.bx[k], by = this.by[k], bz = this.bz[k];
        // The phase shifts the wobble time by up to 7 s, so neighbours do not wobble in step.
        float t = time + phase[k] * 7f;
        // Slots spin about the heading axis, slots nearer the axis faster.
        float r = (float) Math.sqrt(by * by + bz * bz);
        // The spin rate is 2.4 × (1.5 - r): 3.6 rad/s on the axis and 1.2 rad/s at r = 1.
        float spin = time * 2.4f * (1.5f - r) + phase[k] * 0.6f;
        float cs = Mth.cos(spin), sn = Mth.sin(spin);
        float ny = by * cs - bz * sn, nz = by * sn + bz * cs;
        float nx = bx + 0.12f * Mth.sin(t * 2.9f);
        nz += 0.18f * Mth.sin(bx * 4f - time * 6f);
        ny += 0.126f * Mth.sin(bx * 3f + time * 4.3f + 1.7f);
        // Stretch the formation along the heading and thin it across, keeping the volume.
        float along = nx * radius * stretch;
        // Stretching along the heading by s and shrinking the two cross axes by √s multiplies the
        // volume by s / (√s · √s) = 1.
        float side = ny * radius / (float) Math.sqrt(stretch);
        float up = nz * radius / (float) Math.sqrt(stretch);
        float tx = mx + fx * along + sx * side + ux * up;
        float ty = my + fy * along + sy * side + uy * up;
        float tz = mz + fz * along + sz * side + uz * up;
        // Fraction of the 0.35 s joining hop; it is negative before departure and clamped to 0
        // below.
        float jumped = (time - departAt[k]) / 0.35f;
        // Joining: blend from the start point into the slot with a hop.
        if (jumped < 1f) {
            float e = Swarm.smooth(Math.max(0f, jumped));
            // sin(0) and sin(π) are 0, so the hop starts on the start point and ends in the slot.
            float lift = kick[k] * Mth.sin(e * Mth.PI);
            out[0] = Mth.lerp(e, ox, tx);
            out[1] = Mth.lerp(e, oy, ty) + lift;
            out[2] = Mth.lerp(e, oz, tz);
            return;
        }
        // Before leaveAt the particle stays in its slot; past the end the value is clamped to 1,
        // which puts it on its home.
        float settle = (time - leaveAt[k]) / this.settle[k];
        if (settle <= 0f) {
            out[0] = tx;
            out[1] = ty;
            out[2] = tz;
            return;
        }
        float e = Swarm.smooth(Math.min(1f, settle));
        // Sideways swirl while settling, zero at both ends.
        float swirl = (phase[k] - 0.5f) * 0.6f * Mth.sin(e * Mth.PI);
        out[0] = Mth.lerp(e, tx, s.tx[k]) + acrossX * swirl;
        out[1] = Mth.lerp(e, ty, s.ty[k]);
        out[2] = Mth.lerp(e, tz, s.tz[k]) + acrossZ * swirl;
    }

    /** Eased flight progress, 0 to 1. */
    private float travel(float time) {
        return Swarm.smooth(Mth.clamp((time - travelStart) / travelTime, 0f, 1f));
    }

    /** Camera progress: the flight's progress, sampled 0.12 s behind. */
    float cameraTravel(float time) {
        // Sampling behind makes the camera trail the flock.
        return travel(time - 0.12f);
    }

    /** Writes the camera's bow offset for progress e. */
    void cameraArc(float e, float[] out) {
        // Zero at both ends, peaking at 0.7 of the bow halfway through.
        float ease = Mth.sin(e * Mth.PI) * 0.7f;
        out[0] = acrossX * sway * ease;
        out[1] = arc * ease;
        out[2] = acrossZ * sway * ease;
    }

    /**
        The flight's frame for `time`, built once per time and cached: centre on the bowed path, its tangent, and the side and up axes.
    */
    private void frame(float time) {
        // The cache is keyed on the exact time, so every particle placed at the same time shares
        // one frame.
        if (time == frameTime)
            return;
        frameTime = time;
        float e = travel(time);
        float g = Mth.sin(e * Mth.PI);
        // The hover is full at the path ends and vanishes at mid-flight, where g = 1.
        float hover = 0.08f * Mth.sin(time * 4f) * (1f - g);
        mx = Mth.lerp(e, p0x, p1x) + acrossX * sway * g;
        my = Mth.lerp(e, p0y, p1y) + arc * g + hover;
        mz = Mth.lerp(e, p0z, p1z) + acrossZ * sway * g;
        // Tangent: derivative of the chord plus bow with respect to the eased progress.
        float s = Mth.cos(e * Mth.PI) * Mth.PI;
        float dx = p1x - p0x + acrossX * sway * s;
        float dy = p1y - p0y + arc * s;
        float dz = p1z - p0z + acrossZ * sway * s;
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 0.001f) {
            dx = -acrossZ; dy = 0f; dz = acrossX; dl = 1f;
        }
        fx = dx / dl;
        fy = dy / dl;
        fz = dz / dl;
        // Up = world up with the heading component removed.
        dx = -fy * fx; dy = 1f - fy * fy; dz = -fy * fz; dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dl < 0.001f) { // Vertical heading: any horizontal up.
            dx = acrossX; dy = 0f; dz = acrossZ; dl = 1f;
        }
        ux = dx / dl;
        uy = dy / dl;
        uz = dz / dl;
        // side = forward × up, completing the axis set.
        sx = fy * uz - fz * uy;
        sy = fz * ux - fx * uz;
        sz = fx * uy - fy * ux;
        // The formation stretches most at mid-flight.
        float u = Mth.clamp((time - travelStart) / travelTime, 0f, 1f);
        // Stretch is 1 at both ends and 1 + 6.4 × 0.25 = 2.6 at u = 0.5.
        stretch = 1f + 6.4f * u * (1f - u);
        // The radius breathes between about 0.48 and 0.62.
        radius = 0.55f * (1f + 0.12f * Mth.sin(time * 2.3f));
    }

    /** Stateless per-index hash in [0, 1). */
    private static float hash(int k, int salt) {
        // Deterministic: the same k and salt always give the same value, and each salt gives a
        // separate stream per attribute.
        int h = k * -1640531535 + salt * -2048144777;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        // The top 24 bits divided by 2^24 fall in [0, 1), and every such value is exact in a
        // float.
        return (h >>> 8) / (float) (1 << 24);
    }
}
