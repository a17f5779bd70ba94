package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
 * The blast wave: an impact splits the body into particles close enough to be FLUNG
 * (torn particles with a long flight arc, then a return so the body reforms) and those
 * that are only PUSHED in place.
 *
 * <p><b>Held after a big tear.</b> When most of the body is thrown out, the body is held
 * until the earliest torn particle is due back, so it does not re-cohere right behind the
 * departing parts.</p>
 */
final class Blast {
    /**
     * Per-particle arrays are sized once, so every index k must stay below the size given here.
     */
    private final boolean[] torn;
    private final boolean[] thrown;
    private final boolean[] pending;
    private final float[] launchAt;
    private final float[] kickX;
    private final float[] kickY;
    private final float[] kickZ;
    private final float[] returnAt;
    boolean active;
    float time;
    private float end;
    float tornShare;
    private float heldUntil = -1f;

    Blast(int size) {
        this.torn = new boolean[size];
        this.thrown = new boolean[size];
        this.pending = new boolean[size];
        this.launchAt = new float[size];
        this.kickX = new float[size];
        this.kickY = new float[size];
        this.kickZ = new float[size];
        this.returnAt = new float[size];
    }

    /**
     * Resets every particle's state, so a new blast replaces one still running rather than adding
     * to it.
     */
    void begin(Swarm s, BodyFrame body, float now, float ex, float ey, float ez, float strength) {
        active = true;
        time = now;
        // Distance band of the body from the blast, to map it onto the expanding front.
        float minD = Float.MAX_VALUE;
        float maxD = 0f;
        for (int k = 0; k < s.size; k++) {
            float d = distance(s, k, ex, ey, ez);
            minD = Math.min(minD, d);
            maxD = Math.max(maxD, d);
        }
        // The 0.05 floor keeps the front finite when all particles sit at one distance, as with a
        // single particle.
        float span = Math.max(0.05f, maxD - minD);
        // Strength 0.1 or less tears nothing and 0.75 or more reaches the far side; strength 0.425
        // gives reach 0.5.
        float reach = Mth.clamp((strength - 0.1f) / 0.65f, 0f, 1f); // how deep the front cuts
        float returnEnd = 0f;
        float firstReturn = Float.MAX_VALUE; // when the EARLIEST particle comes back
        int tornCount = 0;
        for (int k = 0; k < s.size; k++) {
            float dx = s.px[k] - ex;
            float dy = s.py[k] - ey;
            float dz = s.pz[k] - ez;
            // The 1e-4 keeps the unit direction below finite for a particle sitting on the blast
            // point.
            float d = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) + 1e-4f;
            float front = (d - minD) / span; // 0 nearest the blast, 1 at the far side
            pending[k] = true;
            thrown[k] = false;
            // The front moves at 6 blocks per second: a particle 3 blocks past the nearest
            // launches 0.5 s after it.
            launchAt[k] = now + (d - minD) / 6f;
            // The front tears whatever it reaches deep enough; pinned particles stay.
            torn[k] = front < reach * 1.15f + (s.r3[k] - 0.5f) * 0.3f && reach > 0f && s.pin[k] <= 0.5f;
            float ux = dx / d;
            float uy = dy / d;
            float uz = dz / d;
            if (torn[k]) {
                tornCount++;
                // Radial launch speed, weaker deeper in the body, with an upward lift.
                float speed = 6.5f * (0.35f + 0.65f * strength) * (1f - 0.45f * front)
                        * (0.55f + 0.9f * s.r1[k]);
                float spread = speed * 0.7f; // scatter so pieces take different arcs
                kickX[k] = ux * speed + (s.r0[k] - 0.5f) * spread;
                kickY[k] = uy * speed + (s.r2[k] - 0.5f) * spread
                        + 4.5f * strength * (0.3f + s.r0[k] * s.r3[k] + 0.4f * s.r2[k]);
                kickZ[k] = uz * speed + (s.r3[k] - 0.5f) * spread;
                // Flight lasts 1.65 s at strength 0 and 2.75 s at strength 1.
                float flight = 2.75f * (0.6f + 0.4f * strength);
                // Return delay counted from now: launch delay, flight time, then a stagger
                // by body height.
                float returnDelay = launchAt[k] - now + flight + body.height(k) * 0.45f
                        + 0.35f * s.r1[k] * s.r2[k];
                returnAt[k] = now + returnDelay;
                returnEnd = Math.max(returnEnd, returnDelay);
                firstReturn = Math.min(firstReturn, returnAt[k]);
            } else {
                float shake = 2.2f * strength * (1f - 0.6f * front) * (0.5f + s.r1[k]);
                kickX[k] = ux * shake;
                kickY[k] = uy * shake;
                kickZ[k] = uz * shake;
            }
        }
        // The max with 1 gives a share of 0 rather than 0/0 for an empty swarm.
        tornShare = (float) tornCount / Math.max(1, s.size);
        // The blast ends 1.2 s after the last return; with nothing torn it ends 1.2 s after it
        // began.
        end = returnEnd + 1.2f;
        // Hold the body until the earliest return, but only after a big tear.
        heldUntil = tornShare >= 0.85f ? firstReturn : -1f;
    }

    /** True during the after-launch hold: the body waits out the scattered parts. */
    boolean holdsBody(float now) {
        return active && now < heldUntil;
    }

    private static float distance(Swarm s, int k, float ex, float ey, float ez) {
        float dx = s.px[k] - ex;
        float dy = s.py[k] - ey;
        float dz = s.pz[k] - ez;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    void update(float now) {
        // end is counted from time, the moment begin ran.
        if (active && now - time > end) active = false;
    }

    /** The kick lands when the front reaches the particle: fling, or push in place. */
    void reach(Swarm s, int k, float now) {
        // Clearing pending makes each particle take its kick exactly once per blast.
        if (!active || !pending[k] || now < launchAt[k]) return;
        pending[k] = false;
        if (torn[k]) {
            thrown[k] = true;
            // Flung: the velocity is replaced and cohesion is dropped.
            s.vx[k] = kickX[k];
            s.vy[k] = kickY[k];
            s.vz[k] = kickZ[k];
            s.cohesion[k] = 0f;
            s.holdUntil[k] = returnAt[k]; // held until the return time
        } else {
            // Pushed: the kick adds to the velocity and cohesion is capped briefly.
            s.vx[k] += kickX[k];
            s.vy[k] += kickY[k];
            s.vz[k] += kickZ[k];
            s.cohesion[k] = Math.min(s.cohesion[k], 0.3f);
            // The max keeps a longer hold that is already set from being cut short.
            s.holdUntil[k] = Math.max(s.holdUntil[k], now + 0.08f * s.r2[k]);
        }
    }

    /** True while a scattered part is out of the body. */
    boolean free(Swarm s, int k, float now) {
        if (!active || !thrown[k]) return false;
        if (now < returnAt[k]) return true;
        // Recovery: a small upward hop and reduced cohesion so it rejoins the rest.
        thrown[k] = false;
        s.vy[k] += 3.2f * (0.6f + 0.8f * s.r0[k]);
        s.cohesion[k] = 0.3f * (0.6f + 0.8f * s.r3[k]);
        s.holdUntil[k] = now;
        return false;
    }

    boolean away(int k) {
        return active && thrown[k];
    }

    /** A scattered part in flight: falls, bounces and skids on the ground. */
    void flyFree(Swarm s, int k, Swarm.Motion m, float dt) {
        // Undo this frame's move so the part does not travel with the body.
        s.px[k] -= m.moveX;
        s.py[k] -= m.moveY;
        s.pz[k] -= m.moveZ;
        // Gravity plus air drag.
        s.vy[k] -= 25f * dt;
        // Exponential decay keeps drag independent of frame rate: at dt 0.05 the speed keeps
        // exp(-0.04), about 96%.
        float drag = (float) Math.exp(-dt * 0.8f);
        s.vx[k] *= drag;
        s.vz[k] *= drag;
        if (GroundField.move(m.ground, s, k, m, dt)) {
            // Landed: bounce a hard fall, stop a soft one, and apply ground friction.
            if (s.vy[k] < 0f) s.vy[k] = s.vy[k] < -2f ? -s.vy[k] * (0.2f + 0.3f * s.r3[k]) : 0f;
            // Ground friction runs at 5 × (0.6 + 0.8·r2) per second, against 0.8 in the air.
            float slow = (float) Math.exp(-dt * 5f * (0.6f + 0.8f * s.r2[k]));
            s.vx[k] *= slow;
            s.vz[k] *= slow;
        }
    }
}
