package fr.jallarex.client.swarm;

import static fr.jallarex.client.swarm.Swarm.Motion.*;

import net.minecraft.util.Mth;

/**
 * Pushes each voxel's target away from partings; ox, oy and oz hold the offset applied last.
 */
final class Parting {
    final float[] ox;
    final float[] oy;
    final float[] oz;

    private final float[] heldUntil;
    private boolean anyOpen;
    private boolean openNext;
    private float openEase;
    private float closeEase;
    private float[] paths = new float[0];
    private int count;
    float widest;
    // Closest distance of a voxel to a parting's axis this frame; the slice counts are for cut partings
    float clearance;
    int sliceVoxels;
    int sliceBlocked;

    private static final float LEVEL = 0.1f;
    // Side distance under which a voxel counts as blocking a cut
    private static final float IN_SLIT = 0.04f;

    Parting(int size) {
        ox = new float[size];
        oy = new float[size];
        oz = new float[size];
        heldUntil = new float[size];
    }

    void begin(Swarm.Motion m) {
        // Each parting is 12 floats: start 0-2, direction 3-5, lead 6, radius 7, cut normal 8-10,
        // cut flag 11.
        paths = m.partings;
        count = m.partingCount;
        // Frame-rate independent easing: at dt 1/60, opening moves 53% of the way per frame and
        // closing about 9.5%.
        openEase = 1.0f - (float) Math.exp(-m.dt * 45.0f);
        closeEase = 1.0f - (float) Math.exp(-m.dt * 6.0f);
        // Must run once per frame before apply: anyOpen takes what the last frame's apply calls
        // left open.
        anyOpen = openNext;
        openNext = false;
        widest = 0.0f;
        // Stays at MAX_VALUE when no voxel near a round parting was measured.
        clearance = Float.MAX_VALUE;
        sliceVoxels = 0;
        sliceBlocked = 0;
    }

    boolean active() {
        return count > 0 || anyOpen;
    }

    void apply(Swarm s, int k, float time, boolean carry) {
        if (count == 0 && !anyOpen) {
            return;
        }
        float bx = s.tx[k];
        float by = s.ty[k];
        float bz = s.tz[k];

        // Sum the push of every parting near this voxel
        float wantX = 0.0f;
        float wantY = 0.0f;
        float wantZ = 0.0f;
        for (int j = 0; j < count; j++) {
            int base = j * PARTING_FLOATS;
            float dx = paths[base + PARTING_DX];
            float dy = paths[base + PARTING_DY];
            float dz = paths[base + PARTING_DZ];
            float rx = bx - paths[base + PARTING_X];
            float ry = by - paths[base + PARTING_Y];
            float rz = bz - paths[base + PARTING_Z];
            float along = rx * dx + ry * dy + rz * dz;

            float lead = paths[base + PARTING_LEAD];
            // A parting acts only from 0.4 behind its start to lead ahead of it.
            if (along > lead || along < -0.4f) {
                continue;
            }
            float radius = paths[base + PARTING_WIDTH];
            float rim = radius * 1.7f;

            boolean cut = paths[base + PARTING_KIND] > 0.5f;
            float dist;
            float cx;
            float cy;
            float cz;
            if (cut) {
                // A cut pushes along its normal, away from its plane
                float nx = paths[base + PARTING_NX];
                float ny = paths[base + PARTING_NY];
                float nz = paths[base + PARTING_NZ];
                float side = rx * nx + ry * ny + rz * nz;
                dist = Math.abs(side);
                if (dist >= rim) {
                    continue;
                }
                // A voxel lying on the cut plane picks a side at random.
                float sign = dist > 0.001f ? Math.signum(side)
                        : (s.r0[k] < 0.5f ? -1.0f : 1.0f);
                cx = nx * sign;
                cy = ny * sign;
                cz = nz * sign;
            } else {
                cx = rx - along * dx;
                cy = ry - along * dy;
                cz = rz - along * dz;
                float dist2 = cx * cx + cy * cy + cz * cz;
                if (dist2 >= rim * rim) {
                    continue;
                }
                dist = (float) Math.sqrt(dist2);
            }

            // Fade in near the leading end and out behind the start
            float open = along > 0.0f
                    ? Swarm.smooth(Mth.clamp((lead - along) / (lead * 0.5f), 0.0f, 1.0f))
                    : Swarm.smooth(Mth.clamp((0.4f + along) / 0.2f, 0.0f, 1.0f));
            // Full radius at distance zero, fading to nothing at the rim.
            float push = radius * (1.0f - Swarm.smooth(dist / rim)) * open;
            if (cut) {
                wantX += cx * push;
                wantY += cy * push;
                wantZ += cz * push;
            } else if (dist > 0.001f) {
                float inv = push / dist;
                wantX += cx * inv;
                wantY += cy * inv;
                wantZ += cz * inv;
            } else {
                // On the axis there is no radial direction, so pick a random one around it
                boolean steep = Math.abs(dy) >= 0.9f;
                float ax = steep ? 0.0f : -dz;
                float ay = steep ? dz : 0.0f;
                float az = steep ? -dy : dx;
                float aLen = (float) Math.sqrt(ax * ax + ay * ay + az * az) + 1.0e-6f;
                ax /= aLen;
                ay /= aLen;
                az /= aLen;
                float qx = dy * az - dz * ay;
                float qy = dz * ax - dx * az;
                float qz = dx * ay - dy * ax;
                float angle = s.r0[k] * (float) (Math.PI * 2.0);
                float c = Mth.cos(angle) * push;
                float sn = Mth.sin(angle) * push;
                wantX += ax * c + qx * sn;
                wantY += ay * c + qy * sn;
                wantZ += az * c + qz * sn;
            }
            if (along < 0.0f) {
                // Behind the start, drag along the path, fading with distance
                float drag = 0.15f * open * (1.0f - Swarm.smooth(dist / rim));
                wantX += dx * drag;
                wantY += dy * drag;
                wantZ += dz * drag;
            }
        }

        float curX = ox[k];
        float curY = oy[k];
        float curZ = oz[k];
        float want2 = wantX * wantX + wantY * wantY + wantZ * wantZ;
        float cur2 = curX * curX + curY * curY + curZ * curZ;
        if (want2 == 0.0f && cur2 == 0.0f) {
            // Clearance is still measured for untouched voxels while partings exist.
            if (count > 0) {
                measureClearance(s, k);
            }
            // Nothing wanted and nothing open: the target stays as it is
            return;
        }

        // While the want's square is over half the current offset's, keep holding it open a little longer;
        // otherwise keep the current offset until the hold runs out
        boolean opening = want2 > cur2;
        // A fresh or growing push keeps the voxel open for another 0.12 s.
        if (want2 > 0.5f * cur2 && want2 > 0.0f) {
            heldUntil[k] = time + 0.12f;
        } else if (time < heldUntil[k]) {
            wantX = curX;
            wantY = curY;
            wantZ = curZ;
        }

        // Opening snaps, closing eases
        boolean closing = !opening && time >= heldUntil[k];
        float ease = opening ? openEase : closeEase;
        float nx = curX + (wantX - curX) * ease;
        float ny = curY + (wantY - curY) * ease;
        float nz = curZ + (wantZ - curZ) * ease;

        // Snap tiny offsets to zero so a closed parting stops counting as open
        float n2 = nx * nx + ny * ny + nz * nz;
        if (n2 < 1.0e-8f) {
            nx = 0.0f;
            ny = 0.0f;
            nz = 0.0f;
        } else {
            openNext = true;
        }

        // When carrying, move the voxel along with the opening so the spring doesn't pull it back
        if (opening && carry) {
            s.px[k] += nx - curX;
            s.py[k] += ny - curY;
            s.pz[k] += nz - curZ;
        }
        ox[k] = nx;
        oy[k] = ny;
        oz[k] = nz;
        s.tx[k] = bx + nx;
        s.ty[k] = by + ny;
        s.tz[k] = bz + nz;

        // Once the hold is over, give the offset back as a velocity, once
        if (closing && heldUntil[k] > 0.0f && carry) {
            heldUntil[k] = 0.0f;
            s.vx[k] -= curX * 9.0f;
            s.vy[k] -= curY * 9.0f;
            s.vz[k] -= curZ * 9.0f;
        }

        // While closing from a noticeable offset, loosen cohesion for a moment
        if (closing && n2 > 4.0e-4f) {
            s.cohesion[k] = Math.min(s.cohesion[k], 0.7f + 0.15f * s.r1[k]);
            s.holdUntil[k] = Math.max(s.holdUntil[k], time + 0.05f + 0.15f * s.r2[k]);
        }
        widest = Math.max(widest, (float) Math.sqrt(n2));
        measureClearance(s, k);
    }

    /**
     * Uses the actual position, not the target, within 0.1 of the start along the direction.
     */
    private void measureClearance(Swarm s, int k) {
        for (int j = 0; j < count; j++) {
            int base = j * PARTING_FLOATS;
            float dx = paths[base + PARTING_DX];
            float dy = paths[base + PARTING_DY];
            float dz = paths[base + PARTING_DZ];
            float rx = s.px[k] - paths[base + PARTING_X];
            float ry = s.py[k] - paths[base + PARTING_Y];
            float rz = s.pz[k] - paths[base + PARTING_Z];
            float along = rx * dx + ry * dy + rz * dz;
            // Only voxels close to the path's start along its direction count
            if (Math.abs(along) > 0.1f) {
                continue;
            }
            if (paths[base + PARTING_KIND] > 0.5f) {
                float side = Math.abs(rx * paths[base + PARTING_NX]
                        + ry * paths[base + PARTING_NY] + rz * paths[base + PARTING_NZ]);
                // Count voxels within reach of the cut, and those sitting almost in it
                if (side < paths[base + PARTING_WIDTH] * 1.7f) {
                    sliceVoxels++;
                    if (side < IN_SLIT) {
                        sliceBlocked++;
                    }
                }
                continue;
            }
            float cx = rx - along * dx;
            float cy = ry - along * dy;
            float cz = rz - along * dz;
            clearance = Math.min(clearance, (float) Math.sqrt(cx * cx + cy * cy + cz * cz));
        }
    }
}
