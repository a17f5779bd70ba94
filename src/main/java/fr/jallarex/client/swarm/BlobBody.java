package fr.jallarex.client.swarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The blob climb form: the body pools into a lobed mass and reaches out in up to eight
 * pods, each held by a strand from the core to its anchor.
 *
 * <p>This class is responsible for SHAPE, ASSIGNMENT and the strand path: each voxel gets
 * a home in the mass, pods recruit voxels from inside the mass, and every voxel gets a
 * target position and an orientation frame.</p>
 */
final class BlobBody {
    /** Mass ellipsoid radii (blocks) along the pooled frame. */
    private static final float RADIUS_ALONG = 0.42f;
    private static final float RADIUS_ACROSS = 0.38f;
    private static final float RADIUS_UP = 0.30f;

    /** Home bands: slots are split into bands by height and assigned by angle within each band. */
    private static final int BAND = 48;

    private static final float SPLAT = 0.30f;

    /** Distance from the core (blocks) where a strand starts. */
    private static final float STRAND_BASE = 0.20f;

    /** Only voxels within this normalised depth of the mass can be recruited into pods. */
    private static final float INNER = 0.78f;

    /**
     * Pod numbers index both these arrays and the BlobPose arrays; it also fits the byte pod ids.
     */
    private static final int PODS = BlobPose.PODS;

    private final int size;

    // The mass target in body frame: an ellipsoid (homeA = fore/aft, homeB = across,
    // homeC = up) plus each voxel's angle in the mass.
    private final float[] homeA;
    private final float[] homeB;
    private final float[] homeC;
    private final float[] angle;

    // The pod each voxel belongs to (-1 = mass) and its rank within the pod.
    private final byte[] pod;
    private final float[] rank;
    private final float[] around;    // each voxel's fixed ring angle around its strand
    /**
     * The square root spreads voxels evenly over the ring's area instead of crowding its centre.
     */
    private final float[] offAxis;   // sqrt-uniform ring depth

    // Last seen pod ids, to detect changes.
    private final int[] seen = new int[PODS];

    // Per-pod direction (body frame) and distance from the core.
    private final float[] podA = new float[PODS];
    private final float[] podB = new float[PODS];
    private final float[] podC = new float[PODS];
    private final float[] podDistance = new float[PODS];
    private final float spacing;

    @Nullable
    private float[][] places; // home slots {a, b, c, angle}, built lazily

    private boolean on;

    /** Orientation frame per voxel (fore, up, across), nine floats each. */
    final float[] frames;
    private final double[] scratch = new double[3];

    BlobBody(int size) {
        this.size = size;
        this.homeA = new float[size];
        this.homeB = new float[size];
        this.homeC = new float[size];
        this.angle = new float[size];
        this.pod = new byte[size];
        java.util.Arrays.fill(pod, (byte) -1);
        this.rank = new float[size];
        this.around = new float[size];
        this.offAxis = new float[size];
        this.frames = new float[size * 9];

        // Mean voxel spacing: cube root of the mass volume per voxel.
        float volume = 0.1470768f;
        // 400 voxels give a spacing of about 0.072 blocks; the max with 1 keeps size 0 from
        // dividing by zero.
        this.spacing = (float) Math.cbrt(volume / Math.max(1, size));

        // Each voxel keeps its ring position for life; determinism comes from the size.
        Random random = new Random(size * 7919L + 17L);
        for (int k = 0; k < size; k++) {
            around[k] = random.nextFloat() * (float) (Math.PI * 2.0);
            offAxis[k] = (float) Math.sqrt(random.nextFloat());
        }
    }

    boolean active() {
        return on;
    }

    boolean inPod(int k) {
        return pod[k] >= 0;
    }

    /** Mean voxel spacing of the packed mass. */
    float spacing() {
        return spacing;
    }

    /** Assigns homes on entering the form and keeps the pods in step with the pose. */
    void begin(BodyFrame body, Swarm.Motion m) {
        BlobPose pose = m.blob;
        boolean wanted = m.climb > 0f && pose != null;
        if (wanted) {
            // On entry, resetting seen to 0 (the off id) makes every live pod count as changed
            // below and recruit afresh.
            if (!on) {
                assign(body, m.climbYaw);
                java.util.Arrays.fill(pod, (byte) -1);
                java.util.Arrays.fill(seen, 0);
            }
            // Pods recruit in index order, so within one frame a lower pod gets first pick of
            // shared candidates.
            for (int p = 0; p < PODS; p++) {
                if (pose.podId[p] != seen[p]) {
                    // Pod changed: release its voxels and recruit anew if it is live.
                    release(p);
                    if (pose.podId[p] != 0) recruit(p, pose);
                    seen[p] = pose.podId[p];
                }
                // Each live pod's direction and distance from the core, in body frame.
                if (pose.podId[p] != 0) {
                    double dx = pose.anchorX[p] - pose.coreX;
                    double dy = pose.anchorY[p] - pose.coreY;
                    double dz = pose.anchorZ[p] - pose.coreZ;
                    float a = (float) (dx * pose.fx + dy * pose.fy + dz * pose.fz);
                    float b = (float) (dx * pose.sx + dy * pose.sy + dz * pose.sz);
                    float c = (float) (dx * pose.nx + dy * pose.ny + dz * pose.nz);
                    float length = Mth.sqrt(a * a + b * b + c * c) + 1e-6f;
                    podA[p] = a / length;
                    podB[p] = b / length;
                    podC[p] = c / length;
                    podDistance[p] = length;
                }
            }
        }
        on = wanted;
    }

    /**
     * Recruit voxels for this pod: free voxels inside the mass, scored by how far they
     * face the pod's direction and how shallow they sit. Deterministic: depends only on
     * the pose and the homes.
     */
    private void recruit(int p, BlobPose pose) {
        double dx = pose.anchorX[p] - pose.coreX;
        double dy = pose.anchorY[p] - pose.coreY;
        double dz = pose.anchorZ[p] - pose.coreZ;
        float a = (float) (dx * pose.fx + dy * pose.fy + dz * pose.fz);
        float b = (float) (dx * pose.sx + dy * pose.sy + dz * pose.sz);
        float c = (float) (dx * pose.nx + dy * pose.ny + dz * pose.nz);
        float length = Mth.sqrt(a * a + b * b + c * c) + 1e-6f;
        a /= length;
        b /= length;
        c /= length;

        List<float[]> candidates = new ArrayList<>(size); // {k, score}
        for (int k = 0; k < size; k++) {
            if (pod[k] >= 0) continue; // already in a pod
            float na = homeA[k] / RADIUS_ALONG;
            float nb = homeB[k] / RADIUS_ACROSS;
            // Below the centre the slots were squashed to 0.14, so this divisor keeps every slot's
            // depth within 1.
            float nc = homeC[k] / (homeC[k] > 0f ? RADIUS_UP : 0.14f);
            float depth = Mth.sqrt(na * na + nb * nb + nc * nc);
            if (depth > INNER) continue; // the shell stays the mass
            float forward = na * a + nb * b + nc * c;
            // Facing counts at 0.6, and voxels nearer the centre score higher.
            float score = 0.6f * forward + (INNER - depth);
            candidates.add(new float[]{k, score});
        }
        // Best scores first.
        candidates.sort(Comparator.comparingDouble(e -> -e[1]));
        // At most half the candidates join one pod.
        int n = Math.min(pose.voxels[p], candidates.size() / 2);
        for (int i = 0; i < n; i++) {
            int k = (int) candidates.get(i)[0];
            pod[k] = (byte) p;
            // n = 4 gives ranks 0.875, 0.625, 0.375 and 0.125; ranks above 0.7 form the ring at
            // the tip, the rest spread along the strand.
            rank[k] = 1f - (i + 0.5f) / n; // best score ranks highest
        }
    }

    /** Return the pod's voxels to the mass. */
    private void release(int p) {
        for (int k = 0; k < size; k++) {
            if (pod[k] == p) pod[k] = -1;
        }
    }

    /**
     * The target for one voxel. Returns the blend to the blob; {@code out} receives the
     * target offset from the anchor. Pod voxels follow their strand once fully blended;
     * everyone else rides the mass.
     */
    float target(Swarm s, int k, Swarm.Motion m, BodyFrame body, float[] out) {
        if (!on) return 0f;
        float h = body.height(k);
        // Forming runs bottom-up, unforming top-down.
        float order = 0.75f * (m.climbForming ? h : 1f - h) + 0.25f * s.r1[k];
        // At climb 0.5, a voxel with order 0.5 gets 0.8 - 0.3 = 0.5 before smoothing.
        float share = Swarm.smooth(Mth.clamp(m.climb * 1.6f - order * 0.6f, 0f, 1f));
        if (share <= 0f) return 0f;
        BlobPose pose = m.blob;
        // pose is not null here, since on is only set while a pose is present; the strand path
        // waits for a full blend and a live pod.
        if (pod[k] >= 0 && pose.podId[pod[k]] != 0 && share >= 1f) strand(k, pod[k], pose, m, out);
        else mass(s, k, pose, m, out);
        return share;
    }

    /** The pooled mass: lobed ellipsoid, rush-stretched, leaning toward the pods. */
    private void mass(Swarm s, int k, BlobPose pose, Swarm.Motion m, float[] out) {
        float t = m.time;
        float phi = angle[k];
        float wobble = 0.10f;
        float lobes = 1f + wobble * (0.6f * Mth.sin(2 * phi + t * 1.9f + 1.3f)
                + 0.4f * Mth.sin(3 * phi - t * 2.7f + 0.4f));
        float ripple = 1f + wobble * 0.6f * Mth.sin(homeC[k] * 14f + t * 3.3f + phi);
        float rush = pose.rush;
        // Under full rush the trailing half stretches to 1.9 times and the leading half to 1.15
        // times.
        float a = homeA[k] * lobes * (homeA[k] < 0f ? (1f + 0.9f * rush) : (1f + 0.15f * rush));
        float b = homeB[k] * lobes * (1f - 0.1f * rush);
        float c = homeC[k] * ripple * (1f - 0.3f * rush) * (1f + wobble * 0.5f * Mth.sin(t * 2.3f + 2f * phi));
        // Uses the unwobbled home; the 1e-4 keeps a voxel at the centre from dividing by zero.
        float length = Mth.sqrt(homeA[k] * homeA[k] + homeB[k] * homeB[k] + homeC[k] * homeC[k]) + 1e-4f;
        for (int p = 0; p < PODS; p++) {
            if (pose.podId[p] == 0 || pose.pull[p] <= 0f) continue;
            float facing = (homeA[k] * podA[p] + homeB[k] * podB[p] + homeC[k] * podC[p]) / length;
            if (facing <= 0f) continue; // quadratic lean: only the faces turned toward the pods
            // Distance is capped at 1.2 so far pods do not drag the mass out further.
            float lean = pose.pull[p] * 0.30f * facing * facing * Math.min(podDistance[p], 1.2f);
            a += podA[p] * lean;
            b += podB[p] * lean;
            c += podC[p] * lean;
        }
        // Keep the mass above its floor.
        c = Math.max(c, -0.14f + spacing * 0.5f);
        // Subtracting the anchor in double before the cast keeps precision at large world
        // coordinates.
        out[0] = (float) (pose.coreX - m.anchorX) + pose.fx * a + pose.sx * b + pose.nx * c;
        out[1] = (float) (pose.coreY - m.anchorY) + pose.fy * a + pose.sy * b + pose.ny * c;
        out[2] = (float) (pose.coreZ - m.anchorZ) + pose.fz * a + pose.sz * b + pose.nz * c;
        frame(k, pose.fx, pose.fy, pose.fz, pose.nx, pose.ny, pose.nz, pose.sx, pose.sy, pose.sz);
    }

    /**
     * A strand-held voxel, placed by its rank: the highest ranks form a ring around the
     * strand tip (the pod), the rest spread along the strand from its base near the core
     * to the tip.
     */
    private void strand(int k, int p, BlobPose pose, Swarm.Motion m, float[] out) {
        double cx = pose.coreX;
        double cy = pose.coreY;
        double cz = pose.coreZ;
        double ax = pose.anchorX[p];
        double ay = pose.anchorY[p];
        double az = pose.anchorZ[p];
        double vx = ax - cx;
        double vy = ay - cy;
        double vz = az - cz;
        double length = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1e-6;
        vx /= length;
        vy /= length;
        vz /= length;

        // The strand starts a little out from the core and reaches the anchor as the
        // pod's extension goes to 1.
        double base = Math.min(STRAND_BASE, length * 0.5);
        double bxx = cx + vx * base;
        double byy = cy + vy * base;
        double bzz = cz + vz * base;
        float reach = Swarm.smooth(pose.out[p]);
        double tx = bxx + (ax - bxx) * reach;
        double ty = byy + (ay - byy) * reach;
        double tz = bzz + (az - bzz) * reach;
        float thick = pose.thickness[p];

        double px, py, pz; // the voxel's final position
        if (rank[k] > 0.7f) {
            // The pod: a fixed ring around the strand tip, across the anchor normal.
            float nx = pose.anchorNx[p];
            float ny = pose.anchorNy[p];
            float nz = pose.anchorNz[p];
            // scratch is shared, so its result is read right away.
            perpendicular(nx, ny, nz);
            float e1x = (float) scratch[0];
            float e1y = (float) scratch[1];
            float e1z = (float) scratch[2];
            // e2 = n × e1 completes the ring's basis.
            float e2x = ny * e1z - nz * e1y;
            float e2y = nz * e1x - nx * e1z;
            float e2z = nx * e1y - ny * e1x;
            // Ring radius runs from 1.2 times thickness at rank 0.7 to 3.6 at rank 1, and shrinks
            // to nothing as the strand retracts.
            float spread = thick * (1.2f + 2.4f * (rank[k] - 0.7f) / 0.3f) * offAxis[k] * reach;
            float cos = Mth.cos(around[k]);
            float sin = Mth.sin(around[k]);
            px = tx + (e1x * cos + e2x * sin) * spread + nx * spacing * 0.4f;
            py = ty + (e1y * cos + e2y * sin) * spread + ny * spacing * 0.4f;
            pz = tz + (e1z * cos + e2z * sin) * spread + nz * spacing * 0.4f;
            frame(k, e1x, e1y, e1z, nx, ny, nz, e2x, e2y, e2z);
        } else {
            // The strand: a tapering tube from base to tip with a small arch and a
            // travelling ripple.
            float along = rank[k] / 0.7f;
            double wx = tx - bxx;
            double wy = ty - byy;
            double wz = tz - bzz;
            double wLen = Math.sqrt(wx * wx + wy * wy + wz * wz);
            // With reach 0 the tip sits on the base, so the core-to-anchor direction stands in.
            if (wLen < 1e-4) { wx = vx; wy = vy; wz = vz; } else { wx /= wLen; wy /= wLen; wz /= wLen; }
            // Bend direction: the pose's up axis with the strand component removed.
            double ux = pose.nx - wx * (pose.nx * wx + pose.ny * wy + pose.nz * wz);
            double uy = pose.ny - wy * (pose.nx * wx + pose.ny * wy + pose.nz * wz);
            double uz = pose.nz - wz * (pose.nx * wx + pose.ny * wy + pose.nz * wz);
            double uLen = Math.sqrt(ux * ux + uy * uy + uz * uz);
            // When the strand runs along the up axis, the pose's side axis becomes the bend.
            if (uLen < 1e-3) { ux = pose.sx; uy = pose.sy; uz = pose.sz; uLen = 1; }
            ux /= uLen;
            uy /= uLen;
            uz /= uLen;
            double sx = wy * uz - wz * uy; // the strand's cross side
            double sy = wz * ux - wx * uz;
            double sz = wx * uy - wy * ux;
            // The tube tapers from 1.15 times thickness at the base to 0.70 at the tip.
            float radius = thick * (1.15f - 0.45f * along) * offAxis[k];
            float cos = Mth.cos(around[k]);
            float sin = Mth.sin(around[k]);
            // The arch is 0 at both ends and peaks at 0.06 × reach mid-strand.
            float arch = Mth.sin(along * (float) Math.PI) * 0.06f * reach;
            float ripple = Mth.sin(along * 9f - m.time * 14f + p * 2.1f) * 0.018f * reach;
            px = Mth.lerp(along, bxx, tx) + ux * (radius * cos + arch) + sx * (radius * sin + ripple);
            py = Mth.lerp(along, byy, ty) + uy * (radius * cos + arch) + sy * (radius * sin + ripple);
            pz = Mth.lerp(along, bzz, tz) + uz * (radius * cos + arch) + sz * (radius * sin + ripple);
            frame(k, (float) wx, (float) wy, (float) wz, (float) ux, (float) uy, (float) uz, (float) sx, (float) sy,
                    (float) sz);
        }

        out[0] = (float) (px - m.anchorX);
        out[1] = (float) (py - m.anchorY);
        out[2] = (float) (pz - m.anchorZ);
    }

    /** A unit vector perpendicular to n (fills {@link #scratch}). */
    private void perpendicular(float x, float y, float z) {
        // Crosses n with the y axis, or with the x axis when n is near vertical, so the product
        // never nears zero; the 1e-9 only guards a zero n.
        boolean alongY = Math.abs(y) >= 0.9f;
        double cx = alongY ? 0 : -z;
        double cy = alongY ? z : 0;
        double cz = alongY ? -y : x;
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz) + 1e-9;
        scratch[0] = cx / len;
        scratch[1] = cy / len;
        scratch[2] = cz / len;
    }

    private void frame(int k, float fx, float fy, float fz, float nx, float ny, float nz,
                       float sx, float sy, float sz) {
        // Nine floats per voxel: fore at 0-2, up at 3-5, across at 6-8.
        int f = k * 9;
        frames[f] = fx; frames[f + 1] = fy; frames[f + 2] = fz;
        frames[f + 3] = nx; frames[f + 4] = ny; frames[f + 5] = nz;
        frames[f + 6] = sx; frames[f + 7] = sy; frames[f + 8] = sz;
    }

    /**
     * Two-stage assignment of home slots. Stage 1: voxels ranked by body height (highest
     * first) meet slots sorted by home height, split into bands of about {@link #BAND}.
     * Stage 2: inside each band, voxels are sorted by angle about the facing direction and
     * slots by their angle, then zipped 1:1. The slots are built once and cached.
     */
    private void assign(BodyFrame body, float yaw) {
        // Slots depend only on size, so they are built once and reused on every later entry.
        if (places == null) {
            Random random = new Random(size * 31L + 5L);
            float[][] built = new float[size][];
            for (int i = 0; i < size; i++) {
                float a, b, c;
                do {
                    a = random.nextFloat() * 2f - 1f;
                    b = random.nextFloat() * 2f - 1f;
                    c = random.nextFloat() * 2f - 1f;
                } while (a * a + b * b + c * c > 1f);
                c = c > 0f ? c * RADIUS_UP : c * 0.14f; // flatter below
                // The slot angle comes from the unscaled a and b.
                built[i] = new float[]{a * RADIUS_ALONG, b * RADIUS_ACROSS, c, (float) Math.atan2(b, a)};
            }
            places = built;
        }

        // Voxels at or past count keep the homes they had before.
        int count = Math.min(size, body.count);

        // Stage 1: height rank meets height-sorted slots.
        Integer[] order = new Integer[count];
        for (int k = 0; k < count; k++) order[k] = k;
        java.util.Arrays.sort(order, Comparator.comparingDouble(k -> -body.cy[k]));
        float forwardX = -Mth.sin(yaw);
        float forwardZ = Mth.cos(yaw);

        List<float[]> sorted = new ArrayList<>(java.util.Arrays.asList(places));
        // Highest slots first, to match the highest-first voxel order; when count is below size,
        // only the top count slots are used.
        sorted.sort(Comparator.comparingDouble(place -> -place[2])); // index 2 = home height

        // Ceiling division: 100 voxels make 3 bands of 33, 33 and 34.
        int bands = Math.max(1, (count + BAND - 1) / BAND);
        for (int band = 0; band < bands; band++) {
            int from = band * count / bands;
            int to = (band + 1) * count / bands;

            List<float[]> slots = new ArrayList<>(sorted.subList(from, to));
            slots.sort(Comparator.comparingDouble(place -> place[3])); // index 3 = slot angle

            List<Integer> voxels = new ArrayList<>(to - from);
            for (int i = from; i < to; i++) voxels.add(order[i]);
            // Stage 2: angle of each voxel about the facing direction.
            voxels.sort(Comparator.comparingDouble(k -> Math.atan2(
                    body.cz[k] * forwardX - body.cx[k] * forwardZ,
                    body.cx[k] * forwardX + body.cz[k] * forwardZ)));

            for (int i = 0; i < voxels.size(); i++) {
                int k = voxels.get(i);
                float[] place = slots.get(i);
                homeA[k] = place[0];
                homeB[k] = place[1];
                homeC[k] = place[2];
                angle[k] = place[3];
            }
        }
    }

}
