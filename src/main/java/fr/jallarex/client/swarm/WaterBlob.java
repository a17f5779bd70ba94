package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
 * Water-blob shape for a drop: each voxel has a fixed direction, depth and phase on a sphere.
 * The blob wobbles, sags and stretches with velocity; when pouring, each voxel gets a destination
 * scattered over the given cells and melts away once it merges.
 */
final class WaterBlob {
    final float radius;
    private final float[] dirX;
    private final float[] dirY;
    private final float[] dirZ;
    private final float[] depth;
    private final float[] phase;

    // Slosh strength, kicked by changes in velocity and decaying between them.
    float slosh;
    private float lastVx, lastVy, lastVz;
    private boolean started;

    boolean pouring;
    float pourTime;
    final float[] destX;
    final float[] destY;
    final float[] destZ;
    final float[] mergeStart;

    WaterBlob(int smallParticles, int dropPower, float[] fibo, float[] depthRaw) {
        radius = BlockSwarm.dropRadius(dropPower);
        dirX = new float[smallParticles];
        dirY = new float[smallParticles];
        dirZ = new float[smallParticles];
        depth = new float[smallParticles];
        phase = new float[smallParticles];
        destX = new float[smallParticles];
        destY = new float[smallParticles];
        destZ = new float[smallParticles];
        mergeStart = new float[smallParticles];
        for (int i = 0; i < smallParticles; i++) {
            // Heights are spaced by their centres over (-1, 1), and rr is the ring radius at that
            // height. Four voxels sit at 0.75, 0.25, -0.25 and -0.75.
            float y = 1f - 2f * (i + 0.5f) / smallParticles;
            float rr = (float) Math.sqrt(Math.max(0f, 1f - y * y));
            float ang = i * 2.3999631f; // golden angle: even spread over the sphere
            dirX[i] = rr * Mth.cos(ang);
            dirY[i] = y;
            dirZ[i] = rr * Mth.sin(ang);
            // depthRaw in [0, 1] puts voxels between 80% and 100% of the radius.
            depth[i] = 0.8f + 0.2f * depthRaw[i];
            phase[i] = fibo[i] * (float) (Math.PI * 2);
            mergeStart[i] = -1f;
        }
    }

    /**
     * Changes in the carrier's velocity jolt the slosh, which then decays over time.
     */
    void feel(float hvx, float hvy, float hvz, float dt) {
        // The first call only records velocity, so there is no jolt from zero.
        if (started) {
            float ax = hvx - lastVx, ay = hvy - lastVy, az = hvz - lastVz;
            float accel = (float) Math.sqrt(ax * ax + ay * ay + az * az);
            // A velocity change of 4 adds 0.2. Slosh is capped at 1.
            slosh = Math.min(1f, slosh + accel * 0.05f);
        }
        started = true;
        lastVx = hvx;
        lastVy = hvy;
        lastVz = hvz;
        // e^(-1.6) is about 0.2, so slosh falls to a fifth per second without new jolts.
        slosh *= (float) Math.exp(-dt * 1.6f);
    }

    /** Offset of voxel i from the blob centre. */
    void place(int i, float time, float vx, float vy, float vz, float[] out) {
        // Two low sine modes make the surface wobble; sloshing makes it stronger.
        float wobble = (0.04f + slosh * 0.3f) * (
                0.6f * Mth.sin(time * 3.3f + 2.5f * dirY[i] + phase[i] * 0.3f)
                        + 0.4f * Mth.sin(time * 5.1f + 3f * (float) Mth.atan2(dirZ[i], dirX[i])));
        // Wobble amplitude is 0.04 at rest and up to 0.34 at full slosh.
        float dist = radius * depth[i] * (1f + wobble);
        float ox = dirX[i] * dist;
        float oy = dirY[i] * dist;
        float oz = dirZ[i] * dist;
        // Sag: the blob flattens and its bottom gives in to gravity. A moving one stretches
        // along its velocity and thins across it.
        oy *= 0.82f;
        float floorY = -0.7f * radius;
        if (oy < floorY) {
            // Only 30% of the depth below the floor is kept. At radius 1, an oy of -0.82 becomes
            // -0.736.
            oy = floorY + (oy - floorY) * 0.3f;
        }
        float speed = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (speed > 0.01f) {
            float fx = vx / speed, fy = vy / speed, fz = vz / speed;
            float along = ox * fx + oy * fy + oz * fz;
            // Stretch peaks at speed 20. There the along component is scaled by 2.4 and the cross
            // components by 1/sqrt(2.4), about 0.645.
            float along2 = Math.min(1.4f, speed * 0.07f);
            float perp = 1f / (float) Math.sqrt(1f + along2);
            ox = fx * along * (1f + along2) + (ox - fx * along) * perp;
            oy = fy * along * (1f + along2) + (oy - fy * along) * perp;
            oz = fz * along * (1f + along2) + (oz - fz * along) * perp;
        }
        out[0] = ox;
        out[1] = oy;
        out[2] = oz;
    }

    /** A touch-down assignment: each small particle falls to one cell, scattered around it. */
    void pour(float time, float[] hull, float[] fibo, float[] frct, float[] small) {
        pouring = true;
        pourTime = time;
        // At least one slot, so the index math stays valid. The min below clamps frct = 1.
        int slots = Math.max(1, hull.length / 3);
        for (int i = 0; i < destX.length; i++) {
            int slot = Math.min(slots - 1, (int) (frct[i] * slots));
            // An empty hull pours everything to the origin.
            if (hull.length == 0) {
                destX[i] = destY[i] = destZ[i] = 0;
            } else {
                destX[i] = hull[slot * 3] + (fibo[i] - 0.5f) * 0.8f;
                // With small in [0, 1], the drop lands between 0.4 below and 0.1 above the cell
                // point.
                destY[i] = hull[slot * 3 + 1] - 0.4f + 0.5f * small[i];
                destZ[i] = hull[slot * 3 + 2] + (Mth.frac(fibo[i] * 7.31f + small[i]) - 0.5f) * 0.8f;
            }
            // Not merging yet.
            mergeStart[i] = -1f;
        }
    }

    /**
     * Absorption scale: 1 while the particle is not merging, then a smoothstep down to 0 over
     * 0.3 after its merge started.
     */
    float melt(int i, float time) {
        if (mergeStart[i] < 0f) {
            return 1f;
        }
        float t = Mth.clamp((time - mergeStart[i]) / 0.3f, 0f, 1f);
        // Smoothstep 3t² - 2t³ gives zero slope at both ends.
        return 1f - t * t * (3f - 2f * t);
    }
}
