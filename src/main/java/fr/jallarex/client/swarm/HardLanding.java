package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
 * Per-voxel state of one landing, with splashed indexed like the swarm's voxels.
 */
final class HardLanding {
    final boolean[] splashed;
    boolean active;
    float time;
    float spillLevel;
    private float spillRadius;
    private float standingSquash;
    private float top;
    private float hold;
    private float end;

    HardLanding(int size) {
        splashed = new boolean[size];
    }

    /**
     * source[k] names the voxel in from that voxel k continues, so every entry must be a valid
     * index into from.splashed.
     */
    void continueFrom(HardLanding from, int[] source) {
        for (int k = 0; k < splashed.length; k++) {
            splashed[k] = from.splashed[source[k]];
        }
        active = from.active;
        time = from.time;
        spillLevel = from.spillLevel;
        spillRadius = from.spillRadius;
        standingSquash = from.standingSquash;
        top = from.top;
        hold = from.hold;
        end = from.end;
    }

    void begin(Swarm s, BodyFrame body, float now, float strength, float fallSpeed) {
        active = true;
        time = now;
        // A gentle landing splashes only the lowest voxels; a hard one splashes almost all of them, further out
        spillLevel = Mth.lerp(strength, 0.22f, 1.0f);
        spillRadius = Mth.lerp(strength, 0.55f, 1.7f);
        standingSquash = Mth.lerp(strength, 0.18f, 0.4f);
        // Starting at 0.3 keeps top at least 0.3, so the later divisions by top stay finite.
        float height = 0.3f;
        for (int k = 0; k < s.size; k++) {
            height = Math.max(height, body.cy[k]);
        }
        top = height;

        // The downward slam is capped, so a very long fall hits no harder than a short one
        float slam = Math.max(fallSpeed * 0.6f, -14.0f);
        float highest = 0.0f;
        for (int k = 0; k < s.size; k++) {
            // Pinned voxels (pin above 0.5) neither raise the hold nor get slammed or splashed.
            if (s.pin[k] <= 0.5f) {
                highest = Math.max(highest, s.py[k] - body.cy[k]);
            }
        }
        // Each unit the highest free voxel sits above its body spot adds 1/14 s, e.g. 1.4 adds 0.1
        // s.
        hold = Mth.lerp(strength, 0.05f, 0.18f) + highest / 14.0f;

        float lastReturn = 0.0f;
        for (int k = 0; k < s.size; k++) {
            splashed[k] = false;
            if (s.pin[k] > 0.5f) {
                continue;
            }
            // min keeps a voxel that already falls faster; the slam is scaled by 0.7 to 1.0 per
            // voxel.
            s.vy[k] = Math.min(s.vy[k], slam * (0.7f + 0.3f * s.r2[k]));
            float h = Mth.clamp(body.cy[k] / top, 0.0f, 1.0f);
            // Above the spill level: this one stays on the body
            if (h >= spillLevel + (s.r3[k] - 0.5f) * 0.15f) {
                s.cohesion[k] = 1.0f - 0.3f * strength * s.r1[k] * s.r1[k];
                s.holdUntil[k] = now;
                continue;
            }

            splashed[k] = true;
            // How far down from the spill level this one was, 0 at the level, 1 at the floor
            float depth = Mth.clamp(1.0f - h / Math.max(0.05f, spillLevel), 0.0f, 1.0f);
            // Fling outward from the body's axis, with some random spread
            float x = body.cx[k];
            float z = body.cz[k];
            // A voxel on the axis has no outward direction, so it gets a random one.
            float outward = x * x + z * z > 1.0e-6f ? (float) Mth.atan2(z, x) : s.r0[k] * (float) (Math.PI * 2.0);
            float angle = outward + (s.r1[k] - 0.5f) * 1.6f
                    + (s.r0[k] - 0.5f) * (s.r2[k] - 0.5f) * 4.0f;
            float speed = spillRadius * 5.0f * (0.25f + 0.75f * depth)
                    * (0.3f + 0.9f * s.r1[k] * s.r2[k] + 0.2f * s.r3[k]);
            s.vx[k] = Mth.cos(angle) * speed;
            s.vz[k] = Mth.sin(angle) * speed;
            // Small random upward pop
            s.vy[k] += 2.5f * (0.3f + strength) * s.r0[k] * s.r3[k];
            s.cohesion[k] = 0.0f;

            // Deeper voxels tend to stay away longer
            float stay = 0.2f + hold + 0.45f * (0.5f * (s.r2[k] + s.r3[k]) + 0.5f * depth * s.r0[k]);
            s.holdUntil[k] = now + stay;
            lastReturn = Math.max(lastReturn, stay);
        }
        // The landing lasts until the slowest splashed voxel has had time to return
        end = Math.max(lastReturn + 1.2f,
                0.2f + hold + 0.05f + Math.max(0.45f, 0.70769227f));
    }

    void update(float now) {
        if (active && now - time > end) {
            active = false;
        }
    }

    boolean crashing(float now) {
        // The crash phase covers the first 0.2 + hold seconds after begin.
        return active && now - time < 0.2f + hold;
    }

    boolean free(Swarm s, int index, float now) {
        return active && splashed[index] && now < s.holdUntil[index];
    }

    float returnDelay(float a, float b) {
        // Same timing as a splashed voxel's stay, without its depth term.
        return 0.2f + hold + 0.225f * (a + b);
    }

    /**
     * Scales and lowers the target in place, so each call applies the effect again.
     */
    void applyTarget(Swarm s, int index, float now, BodyFrame body) {
        if (splashed[index]) {
            return;
        }
        // Higher voxels react slightly later, with some jitter
        float h = Mth.clamp(body.cy[index] / top, 0.0f, 1.0f);
        float u = now - time - h * 0.05f - s.r3[index] * 0.04f;
        if (u <= 0.0f) {
            return;
        }

        float floor = spillLevel * top;
        float squash = standingSquash * squashEnvelope(u) * (0.8f + 0.4f * s.r2[index]);
        // Spread the mass outward as it squashes so it keeps its volume
        float bulge = 1.0f + 0.6f * squash * (0.7f + 0.6f * s.r1[index]);
        s.tx[index] *= bulge;
        s.tz[index] *= bulge;
        // Sink by the spill level and squash toward it
        s.ty[index] -= Math.max(0.0f, floor - 0.06f) * spillEnvelope(u)
                + (s.ty[index] - floor) * squash;
    }

    void afterSpring(Swarm s, int k, Swarm.Motion m, boolean crashing, float dt) {
        // While crashing, let it fall toward its target instead of being held above it
        if (crashing && s.py[k] > s.ty[k]) {
            // Falls at most 14 units per second and never ends below the target.
            s.py[k] = Math.max(s.ty[k], s.py[k] - 14.0f * dt);
        }
        // During the landing, keep voxels below the origin from sinking through the ground
        if (!active || s.py[k] >= 0.0f) {
            return;
        }
        float floor = GroundField.springFloor(m.ground, m, s.px[k], s.pz[k]);
        if (s.py[k] < floor) {
            s.py[k] = floor;
            if (s.vy[k] < 0.0f) s.vy[k] = 0.0f;
        }
    }

    void flyFree(Swarm s, int k, Swarm.Motion m, float dt) {
        // A free voxel is not carried along with the body's move
        s.px[k] -= m.moveX;
        s.py[k] -= m.moveY;
        s.pz[k] -= m.moveZ;

        s.vy[k] -= 25.0f * dt;
        if (GroundField.move(m.ground, s, k, m, dt)) {
            if (s.vy[k] < 0.0f) {
                // Bounce a little on hard hits, otherwise stop
                s.vy[k] = s.vy[k] < -2.0f ? -s.vy[k] * (0.15f + 0.25f * s.r3[k]) : 0.0f;
            }
            // On the ground, friction pulls the horizontal speed toward the body's
            float follow = 1.0f * (0.7f + 0.6f * s.r1[k]);
            float goalX = m.velX * follow;
            float goalZ = m.velZ * follow;
            // e.g. dt 0.05 with r2 0.5 keeps exp(-0.25), about 78% of the difference.
            float friction = (float) Math.exp(-dt * 5.0f * (0.6f + 0.8f * s.r2[k]));
            s.vx[k] = goalX + (s.vx[k] - goalX) * friction;
            s.vz[k] = goalZ + (s.vz[k] - goalZ) * friction;
        }
    }

    /**
     * Rises over 0.2 s, holds until 0.2 + hold, then falls to zero over 0.45 s.
     */
    private float spillEnvelope(float u) {
        if (u < 0.2f) return Swarm.smooth(u / 0.2f);
        u -= 0.2f + hold;
        if (u < 0.0f) return 1.0f;
        return 1.0f - Swarm.smooth(Math.min(1.0f, u / 0.45f));
    }

    /**
     * Rises over 0.06 s, holds until 0.2 + hold, then rings out; the cosine can turn it negative.
     */
    private float squashEnvelope(float u) {
        if (u < 0.06f) return Swarm.smooth(u / 0.06f);
        u -= 0.2f + hold;
        if (u < 0.0f) return 1.0f;
        return (float) Math.exp(-u * 6.5f) * Mth.cos(u * 9.0f);
    }
}
