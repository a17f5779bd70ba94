package fr.jallarex.client.swarm;

import net.minecraft.util.Mth;

/**
 * The hit reaction: points near the strike get a velocity kick along the blow plus an outward spread,
 * and their cohesion is lowered so the spring lets them fly before re-knitting. Points just outside the
 * core only flinch along the blow. Points still pinned to the block are left alone.
 */
final class Blow {

    private Blow() {
    }

    /**
     * Strike {@code s} with {@code strength} at ({@code hx,hy,hz}) travelling along ({@code dx,dy,dz}).
     * The core radius grows with strength; points within the core are thrown and loosened in proportion
     * to a smooth falloff, points out to 2.2 times the radius only flinch.
     */
    static void strike(Swarm s, float now, float hx, float hy, float hz,
                       float dx, float dy, float dz, float strength) {
        // Strength 1 gives a core radius of 0.525 and a flinch zone out to 1.155.
        float radius = 0.42f * (0.75f + 0.5f * strength);
        for (int k = 0; k < s.size; k++) {
            // Points with pin above 0.5 are still held at the block.
            if (s.pin[k] > 0.5f) continue;
            float rx = s.px[k] - hx, ry = s.py[k] - hy, rz = s.pz[k] - hz;
            float d = (float) Math.sqrt(rx * rx + ry * ry + rz * rz);
            if (d >= radius * 2.2f) continue;
            float u = Math.min(1f, d / radius);
            float w = 1f - Swarm.smooth(u);
            // Only points where w is zero take the flinch kick.
            if (w <= 0f) {
                // The flinch fades linearly to nothing at the flinch zone's outer edge.
                float flinch = 0.5f * strength * (1f - d / (radius * 2.2f));
                s.vx[k] += dx * flinch;
                s.vy[k] += dy * flinch;
                s.vz[k] += dz * flinch;
                continue;
            }
            float impulse = 3.2f * strength * w * (0.6f + 0.8f * s.r1[k]);
            float spread = 1.6f * strength * w * (0.3f + s.r2[k]);
            // At the strike centre the outward direction is undefined, so only the random jitter
            // spreads it.
            float invD = d > 1e-3f ? 1f / d : 0f;
            s.vx[k] += dx * impulse + rx * invD * spread + (s.r0[k] - 0.5f) * spread;
            s.vy[k] += dy * impulse + ry * invD * spread + (s.r3[k] - 0.5f) * spread;
            s.vz[k] += dz * impulse + rz * invD * spread + (s.r2[k] - 0.5f) * spread;
            // Loosen the struck point so the spring lets it fly, and hold it loose briefly.
            s.cohesion[k] = Math.min(s.cohesion[k], Mth.lerp(w, 1f, 0.15f));
            // max keeps a weaker later hit from shortening an existing hold.
            s.holdUntil[k] = Math.max(s.holdUntil[k], now + 0.18f * w * s.r3[k]);
        }
    }
}
