package fr.jallarex.client.swarm;

import fr.jallarex.client.disguise.BlockSkin;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A swarm cloud cut from one block skin. Every point has a <b>block</b> home (its skin point pulled half a
 * unit in along its normal) and, once released, follows a live target: the player's recorded path
 * (lagged per point and spread by the {@link #wake}), a water bubble, a settle destination or a pour bowl.
 * The point chases that target with a damped spring whose stiffness follows {@link #cohesion}.
 * <ul>
 *   <li><b>Follow</b>: the target trails the player's path by a per-point lag and strays with the wake,
 *       so the cloud loosens and swirls while the player moves.</li>
 *   <li><b>Settle</b>: every point heads for its home at the destination, and a per-point 0→1 pin eases
 *       in once it has arrived, phased by height.</li>
 *   <li><b>Pour</b> (water only): every point heads for its bowl point and melts into it.</li>
 * </ul>
 * The renderer draws {@link #px}/{@link #py}/{@link #pz}, the spring-smoothed position, so swapping the
 * live target only changes the spring's goal and never snaps a point.
 *
 * <p>Fixed structure-of-arrays, allocated once per swarm. All {@code public} state is read by the renderer.
 *
 * @see FlowField
 */
public final class BlockSwarm {

    /** The skin this swarm was cut from. */
    public final BlockSkin skin;
    /** Number of points, one per skin point. */
    public final int size;
    public final double refX, refY, refZ;

    // === Translation spring ===
    /** Spring-smoothed particle offset — what the renderer draws. */
    public final float[] px, py, pz, vx, vy, vz;
    /** The target the point currently follows. */
    public final float[] tx, ty, tz;
    /** Block home: the skin point pulled half a unit in along its normal. */
    private final float[] offX, offY, offZ;
    /** Block pin, 1 = held at the block; fades once launched, and eases back to 1 while a solid swarm settles. */
    public final float[] pin;
    /** 1 = holds as one body, 0 = flying apart. */
    public final float[] cohesion;
    /** World time before which a burst point must not re-cohere. */
    public final float[] holdUntil;

    // === Per-point visuals ===
    /** Rotation phase in radians, wrapped to [-π, π]. */
    public final float[] spin;
    /** Unit axis of the point's rotation, also the direction it strays in with the wake. */
    public final float[] spinX, spinY, spinZ;
    /** Signed rad/s; sign sets the direction. */
    public final float[] spinRate;
    /** World time at which a point launches; {@code Float.MAX_VALUE} until released, {@code -1} once launched. */
    private final float[] activation;
    /** Per-point delay, in seconds, behind the player's recorded path. */
    private final float[] lag;
    /** Clock at which a settling solid point begins its short pin ramp; negative until chosen. */
    private final float[] settleStart;
    /** Three independent 0–1 randoms per point. */
    public final float[] r0, r1, r2;
    /** Per-point draw scale — {@code 1} while a shard, shrinking as a water point melts into the bowl. */
    public final float[] scale;
    /** Loose water fill factor for water swarms, or {@code 0.72} for solid faces. */
    public final float looseFill;

    // === The water blob (null for a solid block) ===
    @Nullable
    private final WaterBlob water;
    /** Points that dissolved into the bowl during the most recent {@link #step}. */
    private int[] justMerged = new int[16];
    private int justMergedCount, merged;
    /** Sim time of the last {@link #step}; lets {@link #settled} bound how long a pour may take. */
    private float lastTime;

    // === Player motion history ===
    private static final int PATH = 512;
    private final float[] pathT = new float[PATH], pathX = new float[PATH],
            pathY = new float[PATH], pathZ = new float[PATH];
    private int pathHead = -1, pathCount;
    /**
     * Scratch output of homeAt; each call overwrites it, so callers copy a sample out before the
     * next call.
     */
    private final float[] at = new float[3];

    // === Surface field ===
    /** Swirl level, 0 = anchored, 1 = whipped hard; rises with player speed, 0 once the swarm settles. */
    public float wake;
    /**
     * These start at the origin, so the first step measures speed from there.
     */
    private float lastHomeX, lastHomeY, lastHomeZ;
    /** The cloud sits as one body until {@link #settle} or {@link #pour} releases it. */
    private boolean settling, released;
    private float destX, destY, destZ, settleTime;

    /** The destination skin passed to {@link #settle} when it matches this swarm's size, else {@code null}. */
    @Nullable
    public BlockSkin destSkin;

    public BlockSwarm(BlockSkin skin, double refX, double refY, double refZ, int waterAmount) {
        this.skin = skin;
        this.refX = refX;
        this.refY = refY;
        this.refZ = refZ;
        this.size = skin.count;
        this.px = new float[size];
        this.py = new float[size];
        this.pz = new float[size];
        this.vx = new float[size];
        this.vy = new float[size];
        this.vz = new float[size];
        this.tx = new float[size];
        this.ty = new float[size];
        this.tz = new float[size];
        this.offX = new float[size];
        this.offY = new float[size];
        this.offZ = new float[size];
        this.pin = new float[size];
        this.cohesion = new float[size];
        this.holdUntil = new float[size];
        this.spin = new float[size];
        this.spinX = new float[size];
        this.spinY = new float[size];
        this.spinZ = new float[size];
        this.spinRate = new float[size];
        this.activation = new float[size];
        this.lag = new float[size];
        this.settleStart = new float[size];
        this.r0 = new float[size];
        this.r1 = new float[size];
        this.r2 = new float[size];
        this.scale = new float[size];
        // Every point starts held at its block home, fully pinned and cohesive, not yet released.
        for (int k = 0; k < size; k++) {
            offX[k] = skin.x[k] - skin.nx[k] * 0.5f;
            offY[k] = skin.y[k] - skin.ny[k] * 0.5f;
            offZ[k] = skin.z[k] - skin.nz[k] * 0.5f;
            px[k] = tx[k] = offX[k];
            py[k] = ty[k] = offY[k];
            pz[k] = tz[k] = offZ[k];
            pin[k] = 1f;
            cohesion[k] = 1f;
            activation[k] = Float.MAX_VALUE;
            settleStart[k] = -1f;
            r0[k] = hash(k, 11);
            r1[k] = hash(k, 12);
            r2[k] = hash(k, 13);
            // Uniform random direction on the unit sphere.
            float theta = hash(k, 14) * Mth.TWO_PI;
            // Uniform z in [-1, 1] with a uniform angle gives a uniform direction on the sphere.
            float z = hash(k, 15) * 2f - 1f;
            float s = (float) Math.sqrt(1 - z * z);
            spinX[k] = s * Mth.cos(theta);
            spinY[k] = s * Mth.sin(theta);
            spinZ[k] = z;
            spinRate[k] = (4f + 9f * hash(k, 16)) * (hash(k, 17) < 0.5f ? -1f : 1f);
            // The 1.6 power skews lags short: r1 = 0.5 gives 0.5^1.6 ≈ 0.33, so a solid lag of
            // about 0.15 s.
            lag[k] = (waterAmount > 0 ? 0.6f : 0.45f) * (float) Math.pow(r1[k], 1.6);
            scale[k] = 1f;
        }
        // Built after the loop because WaterBlob takes the filled r0 and r2 arrays.
        this.water = waterAmount > 0
                ? new WaterBlob(size, waterAmount, r0, r2)
                : null;
        // Must follow the water assignment, since waterFill reads water.radius.
        this.looseFill = water != null ? waterFill() : 0.72f;
    }

    // ===== identity / shape =====

    /** Ratio of the point spacing over the water sphere's surface to one skin tile's size, clamped to [0.5, 4]. */
    private float waterFill() {
        // Also keeps skin.ux[0] from being read on an empty skin.
        if (size == 0) return 1f;
        // Surface area per point, square-rooted to a spacing: radius 1 with 100 points gives
        // sqrt(4π/100) ≈ 0.35.
        float rest = (float) Math.sqrt(4 * Math.PI * water.radius * water.radius / size);
        // Point 0's tile edge length stands for the tile size of every point.
        float cell = (float) Math.sqrt(skin.ux[0] * skin.ux[0] + skin.uy[0] * skin.uy[0] + skin.uz[0] * skin.uz[0]);
        return Mth.clamp(rest * 1.15f / Math.max(cell, 1e-3f), 0.5f, 4f);
    }

    /** Radius of a water sphere holding {@code amount} units at a volume of 0.55 each. */
    public static float dropRadius(int amount) {
        // From V = 4/3·π·r³; amount 1 gives V = 0.55 and r ≈ 0.51.
        return (float) Math.cbrt(3.0 * amount * 0.55f / (4 * Math.PI));
    }

    public boolean isWater() {
        return water != null;
    }

    /** The loose water bubble's radius (blocks); {@code 0} for a solid block. */
    public float waterRadius() {
        return water != null ? water.radius : 0f;
    }

    /**
     * Launch the swarm once: every point gets an activation time staggered by its height in the skin
     * plus a small per-point jitter.
     */
    public void release(float now) {
        if (released) return;
        released = true;
        for (int k = 0; k < size; k++)
            activation[k] = now + skin.height(k) * 0.35f + r0[k] * 0.08f;
    }

    /** Whether the one-time launch has already been assigned. */
    public boolean released() {
        return released;
    }

    /** Record the player's home position at sim-time {@code t}; a repeated time overwrites the latest entry. */
    public void pushHome(float t, float x, float y, float z) {
        // A time not later than the newest entry overwrites that entry's position and keeps its
        // time, so stored times stay strictly increasing, which the binary search in homeAt relies
        // on.
        if (pathHead >= 0 && t <= pathT[pathHead]) {
            pathX[pathHead] = x;
            pathY[pathHead] = y;
            pathZ[pathHead] = z;
            return;
        }
        // After 512 samples the oldest is overwritten.
        pathHead = (pathHead + 1) % PATH;
        pathT[pathHead] = t;
        pathX[pathHead] = x;
        pathY[pathHead] = y;
        pathZ[pathHead] = z;
        if (pathCount < PATH) pathCount++;
    }

    /** Interpolate the recorded path at time {@code tt} into {@link #at}, clamping to its ends. */
    private void homeAt(float tt) {
        if (pathCount == 0) {
            at[0] = at[1] = at[2] = 0;
            return;
        }
        // Index of the oldest sample in the ring; adding PATH keeps the modulo operand
        // non-negative.
        int oldest = (pathHead - pathCount + 1 + PATH) % PATH;
        int lo = 0, hi = pathCount - 1;
        if (tt >= pathT[pathHead]) lo = hi;
        else if (tt <= pathT[oldest]) hi = lo;
        while (lo < hi) {
            // Rounds mid up so lo = mid always makes progress; the loop ends on the last sample
            // whose time is <= tt.
            int mid = (lo + hi + 1) >>> 1;
            if (pathT[(oldest + mid) % PATH] <= tt) lo = mid;
            else hi = mid - 1;
        }
        int i = (oldest + lo) % PATH;
        if (lo == pathCount - 1) {
            at[0] = pathX[i];
            at[1] = pathY[i];
            at[2] = pathZ[i];
            return;
        }
        int j = (i + 1) % PATH;
        float dt = pathT[j] - pathT[i];
        // A zero gap between two samples yields the earlier sample instead of dividing by zero.
        float f = dt > 0 ? Mth.clamp((tt - pathT[i]) / dt, 0, 1) : 0;
        at[0] = Mth.lerp(f, pathX[i], pathX[j]);
        at[1] = Mth.lerp(f, pathY[i], pathY[j]);
        at[2] = Mth.lerp(f, pathZ[i], pathZ[j]);
    }

    // ===== settle =====

    /**
     * Send the cloud to settle at {@code (x,y,z)} and start the release. {@code there} is kept as
     * {@link #destSkin} only if it matches {@link #size}.
     */
    public void settle(float now, float x, float y, float z, @Nullable BlockSkin there) {
        if (settling) return;
        settling = true;
        destX = x;
        destY = y;
        destZ = z;
        settleTime = now;
        // A skin of another size cannot map point for point, so it is dropped.
        this.destSkin = there != null && there.count == size ? there : null;
        release(now);
    }

    /** Whether settling (or pouring) has begun. */
    public boolean settling() {
        return settling;
    }

    /**
     * Whether a settling cloud is done:
     * <ul>
     *   <li><b>solid</b> — every point's pin has reached {@code 1};</li>
     *   <li><b>water</b> — at least 35% of the points have merged into the bowl, or more than 1.4 s have
     *       passed since the pour.</li>
     * </ul>
     */
    public boolean settled() {
        if (!settling) return false;
        if (water != null) {
            // The time bound keeps a pour from waiting forever on points that never arrive.
            return merged >= size * 0.35f || lastTime - water.pourTime > 1.4f;
        }
        for (int k = 0; k < size; k++) {
            if (pin[k] < 1) return false;
        }
        return true;
    }

    /**
     * Whether a pouring water cloud has fully melted, every point's scale having reached zero. Always
     * {@code false} for solid swarms or before a pour.
     */
    public boolean melted() {
        if (water == null || !water.pouring) return false;
        for (int k = 0; k < size; k++) {
            if (scale[k] > 0) return false;
        }
        return true;
    }

    /**
     * Pour a water swarm into the bowl described by {@code cells}: releases it, loosens every point and
     * holds it loose briefly. Does nothing for a solid swarm or one already settling.
     */
    public void pour(float now, float[] cells) {
        // Settling also blocks this, so a water swarm sent through settle first can no longer
        // pour.
        if (water == null || settling) return;
        settling = true;
        settleTime = now;
        release(now);
        water.pour(now, cells, r0, r1, r2);
        for (int k = 0; k < size; k++) {
            // Caps at the pour's rest cohesion; min keeps a point that is already looser.
            cohesion[k] = Math.min(cohesion[k], 0.25f);
            holdUntil[k] = now + 0.05f * r0[k];
        }
    }

    /** Points that dissolved into bowl-water during the most recent {@link #step}; only the FIRST
     *  {@link #justMergedCount} entries are valid — the reserved array may be larger. */
    public int justMergedCount() {
        return justMergedCount;
    }

    /** @param i an index in {@code [0, justMergedCount)}. */
    public int justMerged(int i) { return justMerged[i]; }

    /** The block-home X of point {@code k}, moved to the settle destination once settling. */
    public float pinnedX(int k) {
        return offX[k] + (settling ? destX : 0f);
    }

    public float pinnedY(int k) {
        return offY[k] + (settling ? destY : 0f);
    }

    public float pinnedZ(int k) {
        return offZ[k] + (settling ? destZ : 0f);
    }

    // ===== per-frame step — the one integrator: spring toward the active target =====

    /**
     * Advance one frame; {@code t} is the sim clock in seconds and {@code dt} the frame delta in seconds.
     * All easing uses exponential factors in {@code dt}, so the motion does not depend on the frame rate.
     */
    public void step(float t, float dt) {
        justMergedCount = 0;
        // Skipping dt <= 0 avoids the divide by dt in updateWake; the merge count above is still
        // cleared.
        if (dt <= 0) return;
        lastTime = t;
        updateWake(dt);

        if (water != null && pathCount > 0) {
            // Finite difference over 0.06 s gives the player's current velocity.
            homeAt(t - 0.06f);
            float ax = at[0], ay = at[1], az = at[2];
            homeAt(t);
            water.feel((at[0] - ax) / 0.06f, (at[1] - ay) / 0.06f, (at[2] - az) / 0.06f, dt);
        }

        // The pin fade and the settle easing are asymptotic (no snap) — advanced by dt with a
        // rate-invariant factor so they evolve identically at 60 fps and 240 fps.
        float pinFade = 1f - (float) Math.exp(-dt * 4f);
        for (int k = 0; k < size; k++) {
            // A non-negative activation means not yet launched (MAX_VALUE before release, else the
            // launch time); -1 marks launched, so burst runs once per point.
            if (activation[k] >= 0) {
                if (t < activation[k]) {
                    // Hold the point still at its block home until its activation time.
                    px[k] = tx[k] = offX[k];
                    py[k] = ty[k] = offY[k];
                    pz[k] = tz[k] = offZ[k];
                    vx[k] = vy[k] = vz[k] = 0f;
                    pin[k] = 1f;
                    continue;
                }
                activation[k] = -1f;
                burst(k, t);
            }
            computeTarget(k, t);
            if (water != null) {
                pin[k] += -pin[k] * pinFade;
                if (water.pouring) melt(k, t);
            } else if (settling) {
                float ease = settlePin(k, t);
                // A rising ease is taken at once; a lower ease is approached gradually.
                pin[k] = ease >= pin[k] ? ease : pin[k] + (ease - pin[k]) * pinFade;
            } else {
                pin[k] += -pin[k] * pinFade;
            }
            // Order matters: integrate uses this frame's target and cohesion.
            updateCohesion(k, t, dt);
            integrate(k, t, dt);
            updateSpin(k, dt);
        }

    }

    // === Surface field ===

    /** Swirl rises with player speed and eases toward zero once settling. */
    private void updateWake(float dt) {
        if (pathCount == 0) return;
        int i = pathHead;
        // Speed from the distance the newest home moved since the previous frame.
        float dx = pathX[i] - lastHomeX;
        float dy = pathY[i] - lastHomeY;
        float dz = pathZ[i] - lastHomeZ;
        lastHomeX = pathX[i];
        lastHomeY = pathY[i];
        lastHomeZ = pathZ[i];
        // Example: 0.15 blocks moved in 1/60 s is 9 blocks/s, which gives a wake target of 1.
        float speed = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / dt;
        float target = settling ? 0f : Mth.clamp(speed / 9f, 0f, 1f);
        // Whip up fast, calm down slower.
        float timeConst = target > wake ? 12f : 3f;
        wake += (target - wake) * (1f - (float) Math.exp(-dt * timeConst));
    }

    // === Target ===

    /**
     * Launch point {@code k}: throw it outward along its face normal, drop its cohesion and hold it loose
     * for a short random time.
     */
    private void burst(int k, float t) {
        // The 1e-6 keeps a zero normal from dividing by zero.
        float len = (float) Math.sqrt(skin.nx[k] * skin.nx[k] + skin.ny[k] * skin.ny[k] + skin.nz[k] * skin.nz[k]) + 1e-6f;
        // Launch speed 0.6–2.4 along the normal, plus up to 0.4 upward.
        float speed = 0.6f + 1.8f * r1[k];
        vx[k] = skin.nx[k] / len * speed;
        vy[k] = skin.ny[k] / len * speed + 0.4f * r2[k];
        vz[k] = skin.nz[k] / len * speed;
        cohesion[k] = 0f;
        // Held loose for 0.08–0.38 s before cohesion may recover.
        holdUntil[k] = t + 0.08f + 0.3f * r0[k];
    }

    /**
     * Recompute particle {@code k}'s target: its bowl point while pouring, its water-bubble place, its
     * home at the settle destination, or its home along the lagged player path.
     */
    private void computeTarget(int k, float t) {
        if (water != null) {
            if (water.pouring) {
                tx[k] = water.destX[k];
                ty[k] = water.destY[k];
                tz[k] = water.destZ[k];
                return;
            }
            // The bubble rides the lagged home, so the cloud trails the player's movement.
            float s = t - lag[k];
            homeAt(s - 0.06f);
            float ax = at[0], ay = at[1], az = at[2];
            homeAt(s);
            float cx = at[0], cy = at[1], cz = at[2];
            float vx = (cx - ax) / 0.06f;
            float vy = (cy - ay) / 0.06f;
            float vz = (cz - az) / 0.06f;
            // After place, at is read back as the bubble offset added to the lagged home, so the
            // home was copied into cx/cy/cz first.
            water.place(k, t, vx, vy, vz, at);
            // Up to 0.45 blocks of stray at full wake.
            float stray = wake * 0.45f * (0.3f + 0.7f * r2[k]);
            tx[k] = cx + at[0] + spinX[k] * stray;
            ty[k] = cy + at[1] + spinY[k] * stray;
            tz[k] = cz + at[2] + spinZ[k] * stray;
            return;
        }
        if (settling) {
            tx[k] = destX + offX[k];
            ty[k] = destY + offY[k];
            tz[k] = destZ + offZ[k];
            return;
        }

        // Follow the lagged player path, straying with the wake and bobbing gently.
        float s = t - lag[k];
        homeAt(s);
        float stray = wake * 0.45f * (0.3f + 0.7f * r2[k]);
        tx[k] = at[0] + offX[k] + spinX[k] * stray;
        ty[k] = at[1] + offY[k] + spinY[k] * stray
                + 0.035f * Mth.sin(t * 2.1f + r0[k] * 0.6f);
        tz[k] = at[2] + offZ[k] + spinZ[k] * stray;
    }

    /**
     * The settle pin for a solid point: {@code 0} until it has arrived (or 0.8 s have passed), then a
     * smoothstep from 0 to 1 over 0.22 s, started no earlier than its height-phased slot.
     *
     * @return this frame's settle pin value.
     */
    private float settlePin(int k, float t) {
        if (settleStart[k] < 0) {
            float dx = px[k] - tx[k], dy = py[k] - ty[k], dz = pz[k] - tz[k];
            boolean arrived = dx * dx + dy * dy + dz * dz < 0.12f * 0.12f;
            if (!arrived && t - settleTime < 0.8f) return 0f;
            // Height-phased start, so the cloud sets in from one end to the other.
            settleStart[k] = Math.max(t, settleTime + skin.height(k) * 0.3f + r0[k] * 0.06f);
        }
        float u = Mth.clamp((t - settleStart[k]) / 0.22f, 0f, 1f);
        return u * u * (3f - 2f * u);
    }

    /** Merge a pouring water point once it is within 0.45 of its bowl point (or 2.8 s after the pour),
     *  record it, and take its draw scale from the blob's melt. */
    private void melt(int k, float t) {
        if (water.mergeStart[k] < 0) {
            float dx = px[k] - tx[k], dy = py[k] - ty[k], dz = pz[k] - tz[k];
            // 0.20249999 is 0.45 squared in float.
            if (dx * dx + dy * dy + dz * dz < 0.20249999f || t - water.pourTime > 2.8f) {
                water.mergeStart[k] = t;
                merged++;
                // Doubles when full; the array starts at 16, so the copy never stays at zero
                // length.
                if (justMergedCount == justMerged.length) {
                    justMerged = Arrays.copyOf(justMerged, justMergedCount * 2);
                }
                justMerged[justMergedCount++] = k;
            }
        }
        // Scale is refreshed every pouring frame, merged or not.
        scale[k] = water.melt(k, t);
    }

    // === Cohesion ===

    /**
     * Ease {@code cohesion} toward its rest level — full while settling, else lowered by the wake; water
     * sits lower still, and at {@code 0.25} while pouring. Points held loose by {@link #holdUntil} wait.
     */
    private void updateCohesion(int k, float t, float dt) {
        // Example: wake 1 and r2 = 1 give a rest cohesion of 0.3.
        float rest = settling ? 1f : 1f - wake * 0.7f * (0.4f + 0.6f * r2[k]);
        if (water != null) rest = water.pouring ? 0.25f : rest * 0.8f;
        if (t < holdUntil[k]) return;
        // Loosen three times faster than it re-knits.
        float rate = 3.5f * (rest < cohesion[k] ? 3f : 1f);
        cohesion[k] += (rest - cohesion[k]) * (1f - (float) Math.exp(-dt * rate));
    }

    // === Cohesive default ===

    /**
     * Damped spring toward the target plus the flow field. Stiffness, drag and flow all scale with
     * {@link #cohesion}, so each point can flip from one body to a loose particle independently, then
     * re-knit. The solve is implicit Euler, so it stays bounded for any frame delta.
     */
    private void integrate(int k, float t, float dt) {
        float c = cohesion[k];
        // Stiff when whole, soft when loose.
        float stiff = Mth.lerp(c * c, 7.0f, 260.0f) * (0.75f + 0.5f * r0[k]);
        // 2·sqrt(stiff) is critical damping; the 0.5–0.9 factor leaves the spring underdamped, and
        // loose points get up to 1.4 more.
        float drag = 2.0f * (float) Math.sqrt(stiff) * (0.5f + 0.4f * c) + (1 - c) * 1.4f;
        // The flow field only moves loose points.
        float flow = 3.2f * (1f - c);

        // A per-point time offset of up to 10 s desynchronises the flow.
        float ft = t + r0[k] * 10f;
        float fx = FlowField.x(py[k], pz[k], ft) * flow;
        float fy = FlowField.y(pz[k], px[k], ft) * flow;
        float fz = FlowField.z(px[k], py[k], ft) * flow;
        float ax = stiff * (tx[k] - px[k]) + fx;
        float ay = stiff * (ty[k] - py[k]) + fy;
        float az = stiff * (tz[k] - pz[k]) + fz;
        // Water falls under gravity: loose points before the pour, and pouring points still above their target.
        if (water != null && (!water.pouring || py[k] > ty[k] + 0.1f)) {
            // Pouring points get full gravity of 18; before the pour it scales by (1 − c)², about
            // 10 at c = 0.25.
            ay -= 18f * (water.pouring ? 1f : (1f - c) * (1f - c));
        }

        // Implicit Euler on dx/dt = v, dv/dt = a − drag·v.
        float denom = 1f + drag * dt + dt * dt * stiff;
        vx[k] = (vx[k] + dt * ax) / denom;
        vy[k] = (vy[k] + dt * ay) / denom;
        vz[k] = (vz[k] + dt * az) / denom;
        px[k] += vx[k] * dt;
        py[k] += vy[k] * dt;
        pz[k] += vz[k] * dt;
    }

    /**
     * Advance the per-point spin: tumble faster the looser the point and the stronger the wake, and pull
     * the angle toward the nearest quarter turn as it re-knits. Water points do not spin.
     */
    private void updateSpin(int k, float dt) {
        if (water != null) return;
        float speedUp = Math.min(1f, (1f - cohesion[k]) * 1.5f + wake * 0.5f);
        float s = spin[k] + spinRate[k] * dt * speedUp;
        float to = Math.round(s / 1.5707964f) * 1.5707964f;
        // At speedUp 1 there is no snap; a whole, calm point snaps at rate 6.
        s += (to - s) * (1f - (float) Math.exp(-dt * 6f * (1f - speedUp)));
        if (s > Mth.PI) s -= Mth.TWO_PI;
        else if (s < -Mth.PI) s += Mth.TWO_PI;
        spin[k] = s;
    }

    // === Metrics ===

    /** Worst gap between any spring position and its target. */
    public float spread() {
        float worst = 0;
        for (int k = 0; k < size; k++) {
            float dx = px[k] - tx[k], dy = py[k] - ty[k], dz = pz[k] - tz[k];
            worst = Math.max(worst, dx * dx + dy * dy + dz * dz);
        }
        return (float) Math.sqrt(worst);
    }

    /** Largest span of the point positions along any axis. */
    public float extent() {
        // With no points the result is negative infinity.
        float mnX = Float.MAX_VALUE, mnY = Float.MAX_VALUE, mnZ = Float.MAX_VALUE;
        float mxX = -Float.MAX_VALUE, mxY = -Float.MAX_VALUE, mxZ = -Float.MAX_VALUE;
        for (int k = 0; k < size; k++) {
            mnX = Math.min(mnX, px[k]);
            mxX = Math.max(mxX, px[k]);
            mnY = Math.min(mnY, py[k]);
            mxY = Math.max(mxY, py[k]);
            mnZ = Math.min(mnZ, pz[k]);
            mxZ = Math.max(mxZ, pz[k]);
        }
        return Math.max(mxX - mnX, Math.max(mxY - mnY, mxZ - mnZ));
    }

    /** Stateless per-point hash to [0,1). */
    private static float hash(int k, int seed) {
        // Integer multiplication wraps; the result depends only on k and seed, so every swarm gets
        // the same values per point.
        int n = k * 0x9E3779B1 + seed * 0x85EBCA77;
        n ^= n >>> 15;
        n *= 0x2C1B3C6D;
        n ^= n >>> 12;
        n *= 0x297A2D39;
        n ^= n >>> 15;
        // The top 24 bits fit a float exactly, so the result stays below 1.
        return (n >>> 8) * (1f / 0x1000000);
    }
}
