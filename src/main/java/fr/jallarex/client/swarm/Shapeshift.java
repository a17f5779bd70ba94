package fr.jallarex.client.swarm;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Transition of a swarm from one body to another. Particles that map onto the new body blend from their old place
 * to their new one; old particles that no new particle maps to are left over as debris that flies toward a nearby
 * new particle and shrinks away.
 */
public final class Shapeshift {

    /** Number of height bands used to order particles bottom-up. */
    private static final int LAYERS = 16;

    /**
     * The live frame of the old body; step reads its arrays every call, and fromCount keeps the
     * size they had when the shift was built.
     */
    public final BodyFrame from;
    public final Identifier fromSkin;
    /** Particle count of {@link #from} when this shift was built. */
    private final int fromCount;
    /** Index of the old particle each new particle comes from. */
    public final int[] source;

    /** Whether this particle is the first new particle mapped to its source. */
    public final boolean[] primary;

    // Per-particle timing; a negative launch time means the particle is not held.
    private final float[] launchAt;
    private final float[] blendStart;
    /** Eased blend progress from the old position to the new one; 0 while held. */
    public final float[] blend;

    // Old particles that no new particle maps to.
    public final int leftCount;
    public final int[] leftSource;
    /**
     * Index into the new swarm of the particle each leftover is pulled toward.
     */
    private final int[] leftBuddy;
    private final float[] leftLaunch;
    public final float[] lpx, lpy, lpz, lvx, lvy, lvz;
    public final float[] leftForm, leftScale;
    public final float[] leftSpin, leftSpinX, leftSpinY, leftSpinZ, leftSpinRate;

    /** Still riding the old body until its launch time. */
    public final boolean[] leftHeld;

    /**
     * Set by step once every blend is 1 and all debris has shrunk to 0, or at once by abort.
     */
    private boolean finished;

    /** Set for shifts built by {@link #reequip}. */
    private boolean equipment;

    public boolean isEquipment() { return equipment; }

    private Shapeshift(BodyFrame from, Identifier fromSkin, int[] source, int[] leftovers, int[] leftBuddy) {
        this.from = from;
        this.fromSkin = fromSkin;
        this.fromCount = from.count;
        this.source = source;
        this.primary = new boolean[source.length];
        // Several new particles can share one source; only the first of them counts as primary.
        boolean[] claimed = new boolean[from.count];
        // The claimed array is sized by from.count, so every source index must be below it.
        // Example: source {3, 5, 3} gives primary {true, true, false}.
        for (int i = 0; i < source.length; i++) {
            primary[i] = !claimed[source[i]];
            claimed[source[i]] = true;
        }

        this.launchAt = new float[source.length];
        this.blendStart = new float[source.length];
        this.blend = new float[source.length];

        int n = leftovers.length;
        this.leftCount = n;
        this.leftSource = leftovers;
        this.leftBuddy = leftBuddy;
        this.leftLaunch = new float[n];
        this.lpx = new float[n];
        this.lpy = new float[n];
        this.lpz = new float[n];
        this.lvx = new float[n];
        this.lvy = new float[n];
        this.lvz = new float[n];
        this.leftForm = new float[n];
        this.leftScale = new float[n];
        this.leftSpin = new float[n];
        this.leftSpinX = new float[n];
        this.leftSpinY = new float[n];
        this.leftSpinZ = new float[n];
        this.leftSpinRate = new float[n];
        this.leftHeld = new boolean[n];
    }

    /** Builds a swarm for {@code target} that carries over the motion of the live swarm {@code old}. */
    public static Swarm fromSwarm(Swarm old, BodyFrame oldFrame, Identifier oldSkin, BodyFrame target, float time) {
        Mapping map = Mapping.between(oldFrame, target);
        Swarm swarm = new Swarm(target, old, map.source);
        Shapeshift shift = new Shapeshift(oldFrame, oldSkin, map.source, map.leftovers, map.buddies);

        // Particles are already in flight; the blend sweeps bottom-up.
        for (int i = 0; i < swarm.size; i++) {
            // -1 marks the particle as not held, so step blends it as soon as its blend start
            // passes.
            shift.launchAt[i] = -1;
            // Each unit of target height delays the blend by 0.25 s, plus 0.1 times the particle's
            // r3 value.
            shift.blendStart[i] = time + target.height(i) * 0.25f + swarm.r3[i] * 0.1f;
        }
        for (int k = 0; k < shift.leftCount; k++) {
            int s = shift.leftSource[k];
            // Unheld with launch -1: the first step stamps the launch time, which starts the
            // shrink timer.
            shift.leftLaunch[k] = -1;
            shift.lpx[k] = old.px[s]; shift.lpy[k] = old.py[s]; shift.lpz[k] = old.pz[s];
            shift.lvx[k] = old.vx[s]; shift.lvy[k] = old.vy[s]; shift.lvz[k] = old.vz[s];
            shift.leftForm[k] = old.form[s];
            shift.leftScale[k] = 1f;
            shift.leftSpin[k] = old.spin[s]; shift.leftSpinX[k] = old.spinX[s]; shift.leftSpinY[k] = old.spinY[s];
            shift.leftSpinZ[k] = old.spinZ[s]; shift.leftSpinRate[k] = old.spinRate[s];
            shift.leftHeld[k] = false;
        }
        swarm.shift = shift;
        return swarm;
    }

    /** Builds a swarm for {@code target} starting from a pinned body; particles launch bottom-up. */
    public static Swarm fromPinned(BodyFrame oldFrame, Identifier oldSkin, BodyFrame target, float time) {
        Mapping map = Mapping.between(oldFrame, target);
        Swarm swarm = new Swarm(target);
        Shapeshift shift = new Shapeshift(oldFrame, oldSkin, map.source, map.leftovers, map.buddies);

        // Each particle is held until the launch time of its source's height, then starts blending shortly after.
        for (int i = 0; i < swarm.size; i++) {
            int s = shift.source[i];
            // Launch follows the source's height in the old body at 0.4 s per unit, so a new
            // particle leaves when the spot it comes from does.
            float launch = time + oldFrame.height(s) * 0.4f + swarm.r0[i] * 0.1f;
            shift.launchAt[i] = launch;
            // The blend starts 0.05 s after launch plus 0.1 times r3, but step keeps it at 0 until
            // the launch is taken.
            shift.blendStart[i] = launch + 0.05f + swarm.r3[i] * 0.1f;
            swarm.spin[i] = 0f;
        }

        // Leftovers ride the old body until launch, with a random tumble axis and rate.
        for (int k = 0; k < shift.leftCount; k++) {
            int s = shift.leftSource[k];
            // Leftovers have no swarm slot, so their jitter comes from hash instead of r0.
            shift.leftLaunch[k] = time + oldFrame.height(s) * 0.4f + Shapeshift.hash(k, 1) * 0.1f;
            shift.leftHeld[k] = true;
            shift.leftScale[k] = 1f;
            // Form starts at 0 and eases toward 1 once the leftover is released.
            shift.leftForm[k] = 0f;

            // An angle uniform on the circle and a height uniform in [-1, 1) give an axis spread
            // evenly over the unit sphere; ringR keeps its length at 1.
            float tumbleA = Shapeshift.hash(k, 2) * Mth.TWO_PI;
            float tumbleZ = Shapeshift.hash(k, 3) * 2f - 1f;
            float ringR = (float) Math.sqrt(1f - tumbleZ * tumbleZ);
            shift.leftSpinX[k] = ringR * Mth.cos(tumbleA);
            shift.leftSpinY[k] = ringR * Mth.sin(tumbleA);
            shift.leftSpinZ[k] = tumbleZ;
            // Magnitude lies in [4, 13), with the sign picked by a second hash.
            shift.leftSpinRate[k] = (4f + 9f * Shapeshift.hash(k, 4)) * (Shapeshift.hash(k, 5) < 0.5f ? -1f : 1f);
            // Velocity stays zero here; step sets it along the old normal at launch.
            shift.lpx[k] = oldFrame.cx[s];
            shift.lpy[k] = oldFrame.cy[s];
            shift.lpz[k] = oldFrame.cz[s];
        }
        swarm.shift = shift;
        return swarm;
    }

    /**
     * Builds a swarm for a change of equipment. Particles showing the same pixel at almost the same position keep
     * their state; the others come from the nearest old particle.
     */
    public static Swarm reequip(Swarm old, BodyFrame oldFrame, Identifier oldSkin, BodyFrame target, float time) {
        int n = oldFrame.count;
        int m = target.count;

        Long2ObjectOpenHashMap<IntArrayList> cells = new Long2ObjectOpenHashMap<>();
        for (int s = 0; s < n; s++) {
            // Bucketing by pixel key means each new particle only scans old ones with a matching
            // key.
            cells.computeIfAbsent(pixelKey(oldFrame, s), k -> new IntArrayList()).add(s);
        }

        // Match each new particle to the closest unused old particle with the same pixel.
        int[] source = new int[m];
        boolean[] kept = new boolean[m];
        boolean[] taken = new boolean[n];
        for (int k = 0; k < m; k++) {
            IntArrayList mates = cells.get(pixelKey(target, k));
            if (mates == null) continue;
            int best = -1;
            // Starting at the threshold squared (0.09) admits only candidates strictly closer than
            // 0.3.
            float bestD2 = SAME_VOXEL_DISTANCE * SAME_VOXEL_DISTANCE;
            for (int a = 0; a < mates.size(); a++) {
                int s = mates.getInt(a);
                // The key leaves out the colour and can collide, so the full comparison is
                // repeated here.
                if (taken[s] || !samePixel(oldFrame, s, target, k)) continue;
                float d2 = distance(oldFrame, s, target, k);
                if (d2 < bestD2) { bestD2 = d2; best = s; }
            }
            // Matching is greedy in new-particle order: an earlier new particle takes its closest
            // mate before any later one is considered.
            if (best >= 0) { source[k] = best; kept[k] = true; taken[best] = true; }
        }

        // The rest take the nearest particle that was not pixel-matched, or the nearest of all if that one is too far.
        boolean[] matched = taken.clone();
        for (int k = 0; k < m; k++) if (!kept[k]) {
            int s = nearest(oldFrame, target, k, matched, true);
            // Falls back to every old particle, pixel-matched ones included, when no unmatched one
            // lies within 0.3.
            if (s < 0 || distance(oldFrame, s, target, k) > SAME_VOXEL_DISTANCE * SAME_VOXEL_DISTANCE) {
                s = nearest(oldFrame, target, k, matched, false);
            }
            source[k] = s;
            // Marks s as used so it is not turned into debris below.
            taken[s] = true;
        }

        // Old particles used by no new particle become debris; each is pulled toward its nearest
        // new particle.
        int nSpent = 0;
        for (int s = 0; s < n; s++) if (!taken[s]) nSpent++;
        int[] spent = new int[nSpent];
        int[] assignTo = new int[nSpent];
        for (int s = 0, p = 0; s < n; s++) {
            if (taken[s]) continue;
            spent[p] = s;
            assignTo[p] = nearestTarget(oldFrame, s, target);
            p++;
        }

        Swarm swarm = Swarm.continued(target, old, source, kept);
        Shapeshift shift = new Shapeshift(oldFrame, oldSkin, source, spent, assignTo);
        for (int i = 0; i < m; i++) {
            shift.launchAt[i] = -1;
            // Pixel-matched particles are fully blended from the start.
            shift.blendStart[i] = kept[i] ? -1e6f : time + swarm.r3[i] * 0.3f;
        }
        for (int k = 0; k < spent.length; k++) {
            int s = spent[k];
            shift.leftLaunch[k] = -1;
            // Debris starts where the old particle was drawn: pin 0 gives p, pin 1 gives t.
            shift.lpx[k] = Mth.lerp(old.pin[s], old.px[s], old.tx[s]);
            shift.lpy[k] = Mth.lerp(old.pin[s], old.py[s], old.ty[s]);
            shift.lpz[k] = Mth.lerp(old.pin[s], old.pz[s], old.tz[s]);
            shift.lvx[k] = old.vx[s]; shift.lvy[k] = old.vy[s]; shift.lvz[k] = old.vz[s];
            // Scale is carried over here, where the other builders start debris at 1.
            shift.leftForm[k] = old.form[s]; shift.leftScale[k] = old.scale[s];
            shift.leftSpin[k] = old.spin[s]; shift.leftSpinX[k] = old.spinX[s]; shift.leftSpinY[k] = old.spinY[s];
            shift.leftSpinZ[k] = old.spinZ[s]; shift.leftSpinRate[k] = old.spinRate[s];
            shift.leftHeld[k] = false;
        }
        shift.equipment = true;
        swarm.shift = shift;
        return swarm;
    }

    /** Largest distance at which an old particle still counts as being on the same voxel. */
    private static final float SAME_VOXEL_DISTANCE = 0.3f;

    /** Bucket key from the material's identity and the texture coordinates of particle {@code k}. */
    private static long pixelKey(BodyFrame frame, int k) {
        // The identity hash agrees with the reference comparison in samePixel; without types every
        // particle shares material 0.
        int material = frame.types != null ? System.identityHashCode(frame.types[frame.material[k]]) : 0;
        // U's bits go to the upper half and V's to the lower; V's int is sign-extended before the
        // xor. A collision only costs extra scans, since samePixel checks again.
        return (long) material * 0x9E3779B97F4A7C15L
                ^ (long) Float.floatToIntBits(frame.texU[k]) << 32
                ^ Float.floatToIntBits(frame.texV[k]);
    }

    /** Whether the two particles show the same material, texture coordinates and colour. */
    private static boolean samePixel(BodyFrame a, int i, BodyFrame b, int k) {
        Object aT = a.types != null ? a.types[a.material[i]] : null;
        Object bT = b.types != null ? b.types[b.material[k]] : null;
        // Material types are compared by reference, not equals.
        return aT == bT
                && a.texU[i] == b.texU[k]
                && a.texV[i] == b.texV[k]
                && a.color[i] == b.color[k];
    }

    /** Squared distance between particle {@code i} of {@code a} and particle {@code k} of {@code b}. */
    private static float distance(BodyFrame a, int i, BodyFrame b, int k) {
        float dx = a.cx[i] - b.cx[k], dy = a.cy[i] - b.cy[k], dz = a.cz[i] - b.cz[k];
        // Squared, so callers compare it against the threshold squared.
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Particle of {@code a} nearest to particle {@code k} of {@code b}; with {@code skipTaken}, particles marked
     * in {@code taken} are skipped. Returns -1 if there is none.
     */
    private static int nearest(BodyFrame a, BodyFrame b, int k, boolean[] taken, boolean skipTaken) {
        int best = -1;
        float bestD2 = Float.MAX_VALUE;
        for (int s = 0; s < a.count; s++) {
            // Without skipTaken, taken is ignored and -1 comes only when no distance is below
            // Float.MAX_VALUE.
            if (skipTaken && taken[s]) continue;
            float d2 = distance(a, s, b, k);
            if (d2 < bestD2) { bestD2 = d2; best = s; }
        }
        return best;
    }

    /** Particle of {@code to} nearest to old particle {@code s}. */
    private static int nearestTarget(BodyFrame from, int s, BodyFrame to) {
        // Returns 0 when to has no particles.
        int best = 0;
        float bestD2 = Float.MAX_VALUE;
        for (int p = 0; p < to.count; p++) {
            float d2 = distance(from, s, to, p);
            if (d2 < bestD2) { bestD2 = d2; best = p; }
        }
        return best;
    }

    /** How long after its start a pinned shift's blend runs at most. */
    public static float pinnedBlendEnd() {
        return 0.95000005f;
    }

    public boolean finished() {
        return finished;
    }

    /** Whether particle {@code k} is still held before its launch. */
    boolean holds(int k, float time) {
        // A negative launch time means not held, whatever the time.
        return launchAt[k] >= 0 && time < launchAt[k];
    }

    /** Consumes the pending launch of particle {@code k}; returns true only once. */
    boolean takeLaunch(int k) {
        // Already consumed, or never held.
        if (launchAt[k] < 0) return false;
        launchAt[k] = -1;
        return true;
    }

    /** Whether the old body has changed size since this shift was built. */
    boolean fromIsStale() {
        // Indices in source and leftSource were chosen for the count captured in the constructor.
        return from.count != fromCount;
    }

    /** Ends the shift at once: every particle fully blended, all debris gone. */
    void abort() {
        Arrays.fill(blend, 1f);
        Arrays.fill(launchAt, -1f);
        // Scale 0 makes step skip every leftover.
        Arrays.fill(leftScale, 0f);
        finished = true;
    }

    /** Advances the blend and the debris by one step. */
    void step(Swarm swarm, Swarm.Motion motion) {
        if (finished) return;
        float dt = motion.dt;
        boolean settled = true;

        for (int i = 0; i < swarm.size; i++) {
            // Smoothstep over 0.3 s; held particles stay at 0.
            float progress = Mth.clamp((motion.time - blendStart[i]) / 0.3f, 0f, 1f);
            // Blend stays 0 until takeLaunch clears launchAt, even after the launch time has
            // passed. Smoothstep example: progress 0.25 gives 0.15625, progress 0.5 gives 0.5.
            blend[i] = launchAt[i] >= 0 ? 0f : progress * progress * (3f - 2f * progress);
            if (blend[i] < 1f) settled = false;
        }

        // Exponential ease of the debris form toward 1.
        float meltGain = 1f - (float) Math.exp(-dt * 7f);

        for (int k = 0; k < leftCount; k++) {
            // Debris at scale 0 is gone for good; nothing raises its scale again.
            if (leftScale[k] <= 0f) continue;
            // Any live debris keeps the shift unfinished.
            settled = false;
            int s = leftSource[k];
            if (leftHeld[k]) {
                // Riding the old body until launch, then kicked out along its normal.
                lpx[k] = from.cx[s]; lpy[k] = from.cy[s]; lpz[k] = from.cz[s];
                // Held debris follows the old body and skips the spring and the shrink until
                // launch.
                if (motion.time < leftLaunch[k]) continue;

                leftHeld[k] = false;
                // Restamped with the step that releases it, so the shrink timer counts from
                // release.
                leftLaunch[k] = motion.time;
                // The 1e-6 keeps a zero normal from dividing by zero. Speed lies in [0.6, 2.2),
                // plus an upward kick below 0.3.
                float outLen = (float) Math.sqrt(from.nx[s] * from.nx[s] + from.ny[s] * from.ny[s] + from.nz[s] * from.nz[s]) + 1e-6f;
                float outV = 0.6f + 1.6f * hash(k, 6);
                lvx[k] = from.nx[s] / outLen * outV;
                lvy[k] = from.ny[s] / outLen * outV + hash(k, 7) * 0.3f;
                lvz[k] = from.nz[s] / outLen * outV;
            } else if (leftLaunch[k] < 0) {
                // Debris built unheld gets its launch stamped on its first step.
                leftLaunch[k] = motion.time;
            }

            // Implicitly integrated damped spring toward the buddy particle of the new swarm.
            int b = leftBuddy[k];
            // For unit mass, 2·sqrt(k) is critical damping, so the factor 0.6 leaves the spring
            // underdamped; cDrag is about 6.57.
            float kSpring = 30f, cDrag = 2f * (float) Math.sqrt(kSpring) * 0.6f;
            // Solving v1 = v0 + dt(k(target - x0 - dt·v1) - c·v1) for v1 gives this denominator,
            // which keeps the update stable for any dt.
            float denom = 1f + dt * cDrag + dt * dt * kSpring;
            lvx[k] = (lvx[k] + dt * kSpring * (swarm.px[b] - lpx[k])) / denom;
            lvy[k] = (lvy[k] + dt * kSpring * (swarm.py[b] - lpy[k])) / denom;
            lvz[k] = (lvz[k] + dt * kSpring * (swarm.pz[b] - lpz[k])) / denom;
            // The move offset changes position only, so it never feeds the spring's velocity.
            lpx[k] += lvx[k] * dt - motion.moveX * 0.4f;
            lpy[k] += lvy[k] * dt - motion.moveY * 0.4f;
            lpz[k] += lvz[k] * dt - motion.moveZ * 0.4f;

            leftForm[k] += (1f - leftForm[k]) * meltGain;
            leftSpin[k] += leftSpinRate[k] * dt;

            // Shrinks away over 0.4 s, starting 0.12 s after launch.
            float t = (motion.time - leftLaunch[k] - 0.12f) / 0.4f;
            float x = Mth.clamp(t, 0f, 1f);
            leftScale[k] = 1f - x * x * (3f - 2f * x);
        }

        finished = settled;
    }

    /** Deterministic hash of {@code (i, salt)} to [0, 1). */
    private static float hash(int i, int salt) {
        // Int multiplication wraps on overflow, which the mixing relies on.
        int h = (i * 0x9E3779B1) + (salt * 0x632BE5AB);
        h ^= h >>> 15; h *= 0x2C1B3C6D; h ^= h >>> 12; h *= 0x297A2D39; h ^= h >>> 15;
        // The top 24 bits fit a float exactly, so the largest result is (2^24 - 1) / 2^24, below
        // 1.
        return (h >>> 8) / 16777216f;
    }

    // Pairing by rank: particles are ordered bottom-up by height band, then by angle around the vertical axis.

    private record Mapping(int[] source, int[] leftovers, int[] buddies) {

        static Mapping between(BodyFrame from, BodyFrame to) {
            int[] fromOrder = order(from);
            int[] toOrder = order(to);
            int n = from.count;
            int m = to.count;

            int[] source = new int[m];
            boolean[] used = new boolean[n];
            int claimed = 0;
            for (int i = 0; i < m; i++) {
                // Sample the source at the same fractional rank.
                int fi = Math.min(n - 1, (int) (((i + 0.5f) * n) / m));
                int s = fromOrder[fi];
                source[toOrder[i]] = s;
                // claimed counts distinct sources, so exactly n - claimed old particles remain.
                if (!used[s]) {
                    used[s] = true;
                    claimed++;
                }
            }

            int[] leftovers = new int[n - claimed];
            int[] buddies = new int[n - claimed];
            int k = 0;
            // Leftovers are listed in rank order, bottom-up.
            for (int r = 0; r < n; r++) {
                int s = fromOrder[r];
                if (used[s]) continue;
                leftovers[k] = s;
                // Buddy is the target particle at the same fractional rank.
                int ti = Math.min(m - 1, (int) (((r + 0.5f) * m) / n));
                buddies[k] = toOrder[ti];
                k++;
            }
            return new Mapping(source, leftovers, buddies);
        }

        private static int[] order(BodyFrame f) {
            int n = f.count;
            float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            float cx = 0f, cz = 0f;
            for (int i = 0; i < n; i++) {
                minY = Math.min(minY, f.cy[i]);
                maxY = Math.max(maxY, f.cy[i]);
                cx += f.cx[i];
                cz += f.cz[i];
            }
            // Keeps an empty frame from dividing by zero.
            cx /= Math.max(1, n);
            cz /= Math.max(1, n);
            // A flat body would give span 0; the floor puts every particle in layer 0 instead.
            float span = Math.max(1e-4f, maxY - minY);

            float[] key = new float[n];
            int[] order = new int[n];
            for (int i = 0; i < n; i++) {
                // The topmost particle computes exactly LAYERS, hence the clamp to 15.
                int layer = Math.min(LAYERS - 1, (int) ((f.cy[i] - minY) / span * LAYERS));
                // atan2 lies in [-π, π], so the angle maps to [0, 1].
                float ang = (float) ((Mth.atan2(f.cz[i] - cz, f.cx[i] - cx) / Mth.TWO_PI) + 0.5);
                // Keep the angle part below 1 so it never reaches the next layer.
                key[i] = layer + Math.min(ang, 0.9999f);
                order[i] = i;
            }
            IntArrays.quickSort(order, (a, b) -> Float.compare(key[a], key[b]));
            return order;
        }
    }
}
