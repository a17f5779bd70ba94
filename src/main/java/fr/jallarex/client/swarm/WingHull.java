package fr.jallarex.client.swarm;

import fr.jallarex.client.render.VoxelTypes;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * A wearable's own wings. The elytra voxels of a body are split into a right and a left
 * set, each voxel is given a patch of places on a {@link WingLayout}, and every tick the
 * places are posed from the current {@link WingPose} so the voxels can be steered onto them.
 */
final class WingHull {

    // bone angles of the folded, spread and tucked wing
    private static final float FOLD_SHOULDER = 1.3f;
    private static final float FOLD_ELBOW = 1.75f;
    private static final float FOLD_WRIST = -1.3f;
    private static final float SPREAD_SHOULDER = 0.42f;
    private static final float SPREAD_ELBOW = 0.17f;
    private static final float SPREAD_WRIST = -0.1f;
    private static final float TUCK_SHOULDER = -0.35f;
    private static final float TUCK_ELBOW = -0.8f;
    private static final float TUCK_WRIST = -1.1f;
    private static final float FLARE_RAISE = 0.35f;
    // sweep of the wing plane toward the back
    private static final float FOLD_SWEEP = 1.2f;
    private static final float SPREAD_SWEEP = 0.22f;
    private static final float TUCK_SWEEP = 0.35f;
    private static final float FLARE_SWEEP = -0.50f;
    // share of a feather's fan angle that closes when the wing is tucked
    private static final float TUCK_FAN = 0.65f;
    // where the primaries begin along the bone, and how far they run
    private static final float PRIMARY_FROM = 0.53f;
    private static final float PRIMARY_SPAN = 0.47f;
    // sideways offset of each wing root from the body root
    private static final float ROOT_OFFSET = 0.09f;

    /** Time for a feather's split to close again once it has left its place. */
    private static final float SETTLED = 0.15f;

    private final int size;
    /**
     * For each index, its patch is the places [from, to) and main is the patch's middle place.
     * side is 0 for the right wing and 1 for the left.
     */
    private final int[] from;
    private final int[] to;
    private final int[] main;
    private final byte[] side;
    /** Per index: 0 is the hull, 1 is a fully opened feather, fractions in between. */
    private final float[] split;
    /** Frame rows of each index's main place, nine floats apiece. */
    final float[] frames;
    /**
     * Heat is set to 1 whenever an index turns into or out of a feather. It fades only once the
     * index sits on its place.
     */
    private final float[] heat;
    private final boolean[] look;
    /**
     * This is set on the first active tick even when no elytra voxel is found, so pairing never
     * runs twice.
     */
    private boolean assigned;
    private boolean active;

    private WingLayout layout;
    private WingPose pose;
    private float time;
    private float wings;
    /**
     * This is the share of the flap that tilts the wing plane instead of bending the bones.
     */
    private float dihedral;
    /** Posed positions of every place, both wings: (side * count + place) * 3. */
    private float[] placed = new float[0];
    /** Posed frames of every place, both wings: (side * count + place) * 9. */
    private float[] placedFrames = new float[0];
    private float shoulder;
    private float elbow;
    private float wrist;
    /**
     * These are the elbow (j1) and wrist (j2) positions in the wing plane, set by the last call to
     * bones.
     */
    private float j1x;
    private float j1y;
    private float j2x;
    private float j2y;
    /** Scratch output of {@link #bone}: x, y and the local bone angle. */
    private final float[] point = new float[3];

    WingHull(int size) {
        this.size = size;
        from = new int[size];
        to = new int[size];
        main = new int[size];
        side = new byte[size];
        split = new float[size];
        frames = new float[size * 9];
        heat = new float[size];
        look = new boolean[size];
        // -1 marks an index that belongs to no patch; target then returns 0 for it.
        Arrays.fill(main, -1);
    }

    boolean active() { return active; }

    /** Whether an index should be drawn as a feather. */
    boolean looksLikeFeather(int k) { return look[k]; }

    float split(int k) { return split[k]; }

    int patchFrom(int k) { return from[k]; }

    int patchTo(int k) { return to[k]; }

    int patchMain(int k) { return main[k]; }

    /** Offset of a place from the index's main place on the same wing. */
    void patchOffset(int k, int place, float[] out) {
        // Both wings share one layout, so the right wing's places come first and the left wing's
        // follow at an offset of count.
        int a = (side[k] * layout.count + place) * 3;
        int b = (side[k] * layout.count + main[k]) * 3;
        out[0] = placed[a] - placed[b];
        out[1] = placed[a + 1] - placed[b + 1];
        out[2] = placed[a + 2] - placed[b + 2];
    }

    /** A place's posed frame on the index's wing. */
    void placeFrame(int k, int place, float[] out) {
        System.arraycopy(placedFrames, (side[k] * layout.count + place) * 9, out, 0, 9);
    }

    /** The colour authored at a place, white where there is none. */
    int color(int place) {
        // The colour is also white for a negative place and before a layout exists.
        return layout != null && place >= 0 ? layout.color[place] : 0xFFFFFF;
    }

    float glow(int k, int place) {
        if (!look[k]) return 0f;
        return Math.max(heat[k], restGlow(place));
    }

    boolean hot(int k) {
        return heat[k] > 0.12f;
    }

    /** Reads this tick's wing pose and poses every place of both wings. */
    void begin(BodyFrame body, Swarm.Motion motion) {
        time = motion.time;
        // Without wings or a pose, every index stops looking like a feather, so nothing stays
        // split or glowing.
        active = motion.wings > 0f && motion.wingPose != null;
        if (!active) {
            Arrays.fill(look, false);
            Arrays.fill(split, 0f);
            Arrays.fill(heat, 0f);
            return;
        }
        pose = motion.wingPose;
        wings = motion.wings;
        // The side split uses the root and right axis from the pose of this first active tick.
        if (!assigned) assign(body);
        if (layout == null) return;
        for (int s = 0; s < 2; s++) {
            // banking lowers one wing and raises the other; gliding turns the flap into a dihedral
            float flap = pose.flap - pose.bank * (s == 0 ? 1f : -1f);
            // With gliding at 1 the bones hold still and the whole flap becomes dihedral; with
            // gliding at 0 it is all bone motion.
            bones(flap * (1f - pose.gliding));
            dihedral = flap * pose.gliding;
            for (int i = 0; i < layout.count; i++) placeOf(s, i);
        }
    }

    /** Joint angles and joint positions of the three bones for this flap. */
    private void bones(float flap) {
        WingPose p = pose;
        // Each joint blends from folded to spread by spread, then toward tucked by tuck. Flare and
        // flap add less the further out the joint is.
        shoulder = Mth.lerp(p.tuck, Mth.lerp(p.spread, FOLD_SHOULDER, SPREAD_SHOULDER), TUCK_SHOULDER)
                + p.flare * FLARE_RAISE + flap;
        elbow = Mth.lerp(p.tuck, Mth.lerp(p.spread, FOLD_ELBOW, SPREAD_ELBOW), TUCK_ELBOW)
                + p.flare * FLARE_RAISE * 0.7f + flap * 0.85f;
        wrist = Mth.lerp(p.tuck, Mth.lerp(p.spread, FOLD_WRIST, SPREAD_WRIST), TUCK_WRIST)
                + p.flare * FLARE_RAISE * 0.4f + flap * 0.6f;
        // j1 ends the humerus and j2 ends the forearm, both measured from the wing root.
        j1x = WingLayout.HUMERUS * Mth.cos(shoulder);
        j1y = WingLayout.HUMERUS * Mth.sin(shoulder);
        j2x = j1x + WingLayout.FOREARM * Mth.cos(elbow);
        j2y = j1y + WingLayout.FOREARM * Mth.sin(elbow);
    }

    boolean stooping() {
        return active && layout != null && pose.tuck * wings > 0.01f;
    }

    /** Pulls a point toward a slim column along the up axis, as far as the wings are tucked. */
    void stoop(float[] p) {
        WingPose w = pose;
        // At amount 0 the point is left alone; at 1 it lands on the column.
        float amount = w.tuck * wings;
        float cx = w.upX * 0.9f;
        float cy = w.upY * 0.9f;
        float cz = w.upZ * 0.9f;
        float dx = p[0] - cx;
        float dy = p[1] - cy;
        float dz = p[2] - cz;
        // t is the height along up, measured from the column's centre, which is 0.9 up from the
        // origin.
        float t = dx * w.upX + dy * w.upY + dz * w.upZ;
        float rx = dx - w.upX * t;
        float ry = dy - w.upY * t;
        float rz = dz - w.upZ * t;
        // Girth widens from 0.18 at 0.9 below the centre to 0.9 at 0.9 above it. At t = 0, s is
        // 0.5 and girth is about 0.69.
        float s = Mth.clamp((t + 0.9f) / 1.8f, 0f, 1f);
        float girth = 0.18f + 0.72f * Mth.sqrt(s);
        // Points below the centre are stretched down by 1.3.
        float along = t < 0f ? t * 1.3f : t;
        float nx = cx + w.upX * along + rx * girth;
        float ny = cy + w.upY * along + ry * girth;
        float nz = cz + w.upZ * along + rz * girth;
        p[0] += (nx - p[0]) * amount;
        p[1] += (ny - p[1]) * amount;
        p[2] += (nz - p[2]) * amount;
    }

    /**
     * Writes an index's posed main place into {@code out} and its frame into {@link #frames},
     * updates its feather state, and returns how far it belongs to the wing.
     */
    float target(Swarm swarm, int k, Swarm.Motion motion, float[] out) {
        // An index outside any patch gets share 0, and out is left untouched.
        if (active && layout != null && main[k] >= 0) {
            // Any activation of 0 or more gives no share. Otherwise a place joins over a window of
            // about 0.4 in wings, starting at reach * 0.6: a reach of 0.5 starts at 0.3 and is
            // full at 0.7.
            int i = main[k];
            // places further out along the wing join later as the wings unfold
            float share = swarm.activation[k] >= 0f ? 0f
                    : smooth(Mth.clamp((motion.wings - layout.reach[i] * 0.6f) / 0.39999998f, 0f, 1f));
            int a = (side[k] * layout.count + i) * 3;
            out[0] = placed[a];
            out[1] = placed[a + 1];
            out[2] = placed[a + 2];
            // a is the place times 3, so a * 3 is the place times 9, which is its frame row.
            System.arraycopy(placedFrames, a * 3, frames, k * 9, 9);
            // A pinned index never counts as a feather. A change either way restarts its heat at
            // 1.
            boolean feather = share >= 0.5f && swarm.pin[k] < 0.5f;
            if (feather != look[k]) {
                look[k] = feather;
                heat[k] = 1f;
            }
            float dx = swarm.px[k] - out[0];
            float dy = swarm.py[k] - out[1];
            float dz = swarm.pz[k] - out[2];
            // 0.0225 is 0.15 squared.
            boolean settled = share >= 1f && dx * dx + dy * dy + dz * dz < 0.0225f;
            // The split closes in SETTLED seconds while share is below 1. It opens over 0.3 s once
            // the index settles, and keeps opening even if the index then drifts off.
            if (!look[k]) {
                split[k] = 0f;
            } else if (share < 1f) {
                split[k] = Math.max(0f, split[k] - motion.dt / SETTLED);
            } else if (settled || split[k] > 0f) {
                split[k] = Math.min(1f, split[k] + motion.dt / 0.3f);
            }
            // Heat fades only while settled, with a time constant of 0.75 s.
            if (look[k] && settled) {
                heat[k] *= (float) Math.exp(-motion.dt / 0.75f);
            }
            return share;
        }
        return 0f;
    }

    /** Poses place {@code i} of wing {@code s} into {@link #placed} and {@link #placedFrames}. */
    private void placeOf(int s, int i) {
        WingPose p = pose;
        float sideSign = s == 0 ? 1f : -1f;
        float u = layout.u[i];
        bone(u);
        // Tuck narrows the fan by up to TUCK_FAN.
        float spreadAngle = point[2] - layout.fan[i] * (1f - TUCK_FAN * p.tuck);
        float bend = layout.bend[i];
        // The fraction term runs from -1 at the first primary (u = PRIMARY_FROM) to +1 at the last
        // (u = 1).
        if (layout.layer[i] == WingLayout.PRIMARY && p.fingers > 0f) {
            // fingers fan the primaries apart and curl them
            spreadAngle += p.fingers * 0.5f * ((u - PRIMARY_FROM) / PRIMARY_SPAN * 2f - 1f);
            bend += p.fingers * 0.25f;
        }
        // A folded wing uses the fold angle and a spread wing the fan angle. Curl grows toward the
        // feather tip through along.
        float angle = Mth.lerp(p.spread, layout.fold[i], spreadAngle) + bend * layout.along[i];
        float cos = Mth.cos(angle);
        float sin = Mth.sin(angle);
        float alongLength = layout.along[i] * layout.length[i];
        // The place sits at the bone point, moved along the feather by its length share and
        // sideways by across.
        float inX = point[0] + cos * alongLength - sin * layout.across[i];
        float inY = point[1] + sin * alongLength + cos * layout.across[i];
        float sweep = Mth.lerp(p.flare, Mth.lerp(p.tuck, Mth.lerp(p.spread, FOLD_SWEEP, SPREAD_SWEEP), TUCK_SWEEP),
                FLARE_SWEEP);
        float sc = Mth.cos(sweep + dihedral);
        float ss = Mth.sin(sweep + dihedral);
        float ox = p.rightX * sideSign;
        float oy = p.rightY * sideSign;
        float oz = p.rightZ * sideSign;
        // wing plane basis: e1 outward (swept back), e2 up
        float e1x = ox * sc + p.backX * ss;
        float e1y = oy * sc + p.backY * ss;
        float e1z = oz * sc + p.backZ * ss;
        float e2x = p.upX;
        float e2y = p.upY;
        float e2z = p.upZ;
        // depth runs backward on a spread wing and outward on a folded one
        float folded = Mth.clamp((sweep - SPREAD_SWEEP) / 0.98f, 0f, 1f);
        float lx = p.backX * (1f - folded) + ox * folded;
        float ly = p.backY * (1f - folded) + oy * folded;
        float lz = p.backZ * (1f - folded) + oz * folded;
        // Dividing by the blended direction's length keeps the offset at the layout's depth. The
        // 1e-6 keeps it finite if the blend cancels out.
        float depth = layout.depth[i] / (Mth.sqrt(lx * lx + ly * ly + lz * lz) + 1e-6f);
        int a = (s * layout.count + i) * 3;
        placed[a] = p.rootX + ox * ROOT_OFFSET + e1x * inX + e2x * inY + lx * depth;
        placed[a + 1] = p.rootY + oy * ROOT_OFFSET + e1y * inX + e2y * inY + ly * depth;
        placed[a + 2] = p.rootZ + oz * ROOT_OFFSET + e1z * inX + e2z * inY + lz * depth;
        // The frame rows are the feather direction, its in-plane normal, and their cross product.
        int f = a * 3;
        float ax = e1x * cos + e2x * sin;
        float ay = e1y * cos + e2y * sin;
        float az = e1z * cos + e2z * sin;
        float cx = -e1x * sin + e2x * cos;
        float cy = -e1y * sin + e2y * cos;
        float cz = -e1z * sin + e2z * cos;
        placedFrames[f] = ax;
        placedFrames[f + 1] = ay;
        placedFrames[f + 2] = az;
        placedFrames[f + 3] = cx;
        placedFrames[f + 4] = cy;
        placedFrames[f + 5] = cz;
        placedFrames[f + 6] = ay * cz - az * cy;
        placedFrames[f + 7] = az * cx - ax * cz;
        placedFrames[f + 8] = ax * cy - ay * cx;
    }

    /** Point on the bone chain at fraction {@code u}, and the blended bone angle there. */
    private void bone(float u) {
        float s = u * WingLayout.BONE;
        float elbowAt = WingLayout.HUMERUS;
        float wristAt = WingLayout.HUMERUS + WingLayout.FOREARM;
        // Each piece starts where j1 or j2 ends.
        if (s < elbowAt) {
            point[0] = s * Mth.cos(shoulder);
            point[1] = s * Mth.sin(shoulder);
        } else if (s < wristAt) {
            point[0] = j1x + (s - elbowAt) * Mth.cos(elbow);
            point[1] = j1y + (s - elbowAt) * Mth.sin(elbow);
        } else {
            point[0] = j2x + (s - wristAt) * Mth.cos(wrist);
            point[1] = j2y + (s - wristAt) * Mth.sin(wrist);
        }
        // the angle eases from one bone to the next across each joint
        float m1 = elbowAt * 0.5f;
        float m2 = elbowAt + 0.24f;
        float m3 = wristAt + 0.26f;
        if (s < m1) {
            point[2] = shoulder;
        } else if (s < m2) {
            point[2] = Mth.lerp((s - m1) / (m2 - m1), shoulder, elbow);
        } else if (s < m3) {
            point[2] = Mth.lerp((s - m2) / (m3 - m2), elbow, wrist);
        } else {
            point[2] = wrist;
        }
    }

    /** Idle glow of a place: a base level, the pose's wave, and a travelling pulse on edge and coverts. */
    private float restGlow(int i) {
        if (i >= 0 && layout != null && pose != null) {
            // The base is 0.06, rising to 0.15 when fully gliding.
            float base = 0.06f * (1f + 1.5f * pose.gliding);
            byte layer = layout.layer[i];
            if (pose.wave > 0f) {
                float off = layout.reach[i] - pose.waveFront;
                float share = layer == WingLayout.EDGE ? 1f : layer == WingLayout.COVERT ? 0.6f : 0.25f;
                base += pose.wave * share * (float) Math.exp(-off * off / 0.012f);
            }
            if (layer != WingLayout.EDGE && layer != WingLayout.COVERT) return base;
            // The pulse runs outward along reach once every 1 / 0.45 s, about 2.2 s. Primaries and
            // secondaries get none.
            float wave = time * 0.45f - layout.reach[i] * 0.8f;
            float phase = wave - Mth.floor(wave) - 0.5f;
            float pulse = (float) Math.exp(-phase * phase / 0.006f);
            return base + 0.32f * pulse * (layer == WingLayout.EDGE ? 1f : 0.4f);
        }
        return 0f;
    }

    /** Splits the body's elytra voxels by side and pairs each set with a layout. */
    private void assign(BodyFrame body) {
        assigned = true;
        WingPose p = pose;
        int[] right = new int[size];
        int[] left = new int[size];
        int rights = 0;
        int lefts = 0;
        // Only indices below both size and body.count are considered.
        for (int k = 0; k < size && k < body.count; k++) {
            int material = body.material[k];
            if (body.types != null && material < body.types.length && VoxelTypes.isElytra(body.types[material])) {
                float dx = body.cx[k] - p.rootX;
                float dy = body.cy[k] - p.rootY;
                float dz = body.cz[k] - p.rootZ;
                // A voxel exactly on the mid plane goes to the right wing.
                if (dx * p.rightX + dy * p.rightY + dz * p.rightZ >= 0f) {
                    right[rights++] = k;
                } else {
                    left[lefts++] = k;
                }
            }
        }
        if (rights + lefts == 0) return;
        // Both wings use a layout sized for the larger side, so the smaller side gets wider
        // patches.
        layout = WingLayout.forVoxels(Math.max(rights, lefts));
        placed = new float[layout.count * 2 * 3];
        placedFrames = new float[layout.count * 2 * 9];
        pair(body, right, rights, (byte) 0);
        pair(body, left, lefts, (byte) 1);
    }

    /**
     * Gives each voxel of one wing a patch of places: patches in order of reach, voxels from
     * the top row down and from the root outward.
     */
    private void pair(BodyFrame body, int[] voxels, int n, byte s) {
        if (n == 0) return;
        WingPose p = pose;
        int places = layout.count;
        Integer[] patches = new Integer[n];
        for (int j = 0; j < n; j++) patches[j] = j;
        // Patches are ordered by the reach of their middle place, and the j-th voxel below takes
        // the j-th patch.
        Arrays.sort(patches,
                (a, b) -> Float.compare(layout.reach[middle(a, n, places)], layout.reach[middle(b, n, places)]));
        Integer[] order = new Integer[n];
        for (int j = 0; j < n; j++) order[j] = voxels[j];
        Arrays.sort(order, (a, b) -> {
            // Heights are grouped into rows of 0.02, and higher rows come first.
            int la = Math.round(height(body, a, p) / 0.02f);
            int lb = Math.round(height(body, b, p) / 0.02f);
            if (la != lb) return Integer.compare(lb, la);
            return Float.compare(lateral(body, a, p), lateral(body, b, p));
        });
        for (int j = 0; j < n; j++) {
            int k = order[j];
            int patch = patches[j];
            // The long arithmetic avoids overflow. Every patch keeps at least one place, so with
            // more voxels than places, patches share places. With 100 places and 30 voxels, patch
            // 0 is [0, 3).
            from[k] = (int) ((long) patch * places / n);
            to[k] = Math.max(from[k] + 1, (int) ((long) (patch + 1) * places / n));
            main[k] = middle(patch, n, places);
            side[k] = s;
        }
    }

    /** The middle place of a patch. */
    private static int middle(int patch, int n, int places) {
        int a = (int) ((long) patch * places / n);
        int b = Math.max(a + 1, (int) ((long) (patch + 1) * places / n));
        // For example, [0, 3) gives 1 and [3, 7) gives 4.
        return (a + b - 1) / 2;
    }

    private static float height(BodyFrame body, int k, WingPose p) {
        return (body.cx[k] - p.rootX) * p.upX + (body.cy[k] - p.rootY) * p.upY + (body.cz[k] - p.rootZ) * p.upZ;
    }

    private static float lateral(BodyFrame body, int k, WingPose p) {
        return Math.abs((body.cx[k] - p.rootX) * p.rightX + (body.cy[k] - p.rootY) * p.rightY
                + (body.cz[k] - p.rootZ) * p.rightZ);
    }

    /**
     * This is a smoothstep: flat at 0 and 1, and 0.5 at t = 0.5.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }
}
