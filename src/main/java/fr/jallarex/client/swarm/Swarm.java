package fr.jallarex.client.swarm;

import fr.jallarex.client.disguise.BlockSkin;
import fr.jallarex.client.disguise.DisguiseShape;
import fr.jallarex.client.render.VoxelTypes;

import java.util.Arrays;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The shared cube simulation. Every cube springs towards a target taken
 * from the caller's {@link BodyFrame}, a disguise, the boat, the climbing
 * blob, the smother shell or the wings, and can be thrown, blasted or
 * flown away from it.
 */
public final class Swarm {

    private static final float TAU = 6.2831855f;
    private static final float QUARTER_TURN = 1.5707964f;

    public final int size;

    /** Current position of each cube. */
    public final float[] px;
    public final float[] py;
    public final float[] pz;
    /** Current velocity of each cube. */
    public final float[] vx;
    public final float[] vy;
    public final float[] vz;

    /** Target position of each cube. */
    public final float[] tx;
    public final float[] ty;
    public final float[] tz;

    /**
     * How tightly each cube rides its target. High values make the
     * spring stiff; low values let the cube drift on its own arc.
     */
    public final float[] cohesion;
    /** Time before which a cube's cohesion does not recover. */
    public final float[] holdUntil;
    /** 1 while the cube is held on its target, 0 while it is simulated freely. */
    public final float[] pin;
    /** How far each cube has formed; never more than {@code 1 - pin}. */
    public final float[] form;

    /** Per-cube size. */
    public final float[] scale;

    /** Tumble angle about the cube's own axis. */
    public final float[] spin;

    /** The axis each cube tumbles about, as a unit vector. */
    public final float[] spinX, spinY, spinZ;
    /** Tumble speed in radians per second, signed. */
    public final float[] spinRate;

    /** Morph-in launch time of each cube, or -1 once launched. */
    public final float[] activation;

    /** Stable per-cube random inputs. */
    public final float[] r0;
    public final float[] r1;
    public final float[] r2;
    public final float[] r3;

    /** Where each cube sits in the cube layout. */
    public final CubeLayout cubeLayout;
    /** How far each cube has moved into the cube layout. */
    public final float[] cubeShare;
    /** 1 while the cube is part of a block disguise, else 0. */
    public final float[] blockShare;
    /** How flush the disguise block has settled on this cube. */
    public final float[] blockFlush;

    /** How far each cube has joined the boat. */
    public final float[] waterShare;
    /** The boat hull cubes are drawn towards on water. */
    private final BoatHull boat;
    public float boatSpacing() { return boat.spacing(); }
    public float boatFloor(int k) { return boat.floor(k); }

    /** How far each cube has joined the climbing blob. */
    public final float[] climbShare;

    /** As {@link #climbShare}, for the smother shell. */
    public final float[] smotherShare;

    /** How far each cube has joined the wings. */
    public final float[] wingShare;

    /** The type table {@link #elytraMaterial} was computed for. */
    @Nullable
    private Object[] elytraOf;
    private boolean[] elytraMaterial = new boolean[0];

    /** The hard landing state. */
    private final HardLanding landing;
    /** The parting state. */
    private final Parting parting;
    /** The blast state. */
    private final Blast blast;

    /** The shapeshift in progress, or null. */
    @Nullable public Shapeshift shift;

    /** The body's motion this frame, as the caller measured it. */
    public static final class Motion {
        public float dt;
        /** Seconds of game time. */
        public float time;
        /** Which morph phase the body is in. */
        public MorphPhase phase;
        /** Seconds into that phase. */
        public float phaseTime;

        /** The body's motion this frame. */
        public float moveX, moveY, moveZ;
        public float velX, velY, velZ;
        public boolean teleported;
        public float wake;
        public boolean airborne;
        /** How far the body is drawn into its cube layout. */
        public float cube;
        /** How loosely the body holds together, 0 at rest. */
        public float looseness;
        /** Multiplier on the cube size. */
        public float scale = 1.0f;

        /** What to dress as, or null for none. */
        @Nullable public DisguiseShape disguise;
        public boolean disguiseForming;
        public float disguiseTime;
        /** Height of the disguise block's centre. */
        public float blockCenterY = 0.5f;
        /** Whether disguise cubes are moved onto the block's texels. */
        public boolean disguiseMovesVoxels = true;

        public float water;
        public float waterY;
        public float boatYaw;
        public float boatBase = -0.08f;
        public float rowPhase;
        public float climb;
        public boolean climbForming;
        @Nullable
        public BlobPose blob;
        public float climbYaw;
        public float wings;
        @Nullable
        public WingPose wingPose;
        public float gliding;
        public float lift;
        public float elytraScale = 1.0f;
        public float smother;
        public boolean smotherForming;
        @Nullable
        public BodyFrame smotherFrame;
        public int smotherLayout;
        public float smotherX, smotherY, smotherZ;
        public float smotherSqueeze;
        public double anchorX, anchorY, anchorZ;

        @Nullable
        public GroundField ground;
        public float[] partings = new float[0];
        public int partingCount;
        /** Floats per parting in {@link #partings}. */
        public static final int PARTING_FLOATS = 12;
        public static final int PARTING_X = 0, PARTING_Y = 1, PARTING_Z = 2;
        public static final int PARTING_DX = 3, PARTING_DY = 4, PARTING_DZ = 5;
        public static final int PARTING_LEAD = 6, PARTING_WIDTH = 7;
        public static final int PARTING_NX = 8, PARTING_NY = 9, PARTING_NZ = 10;
        public static final int PARTING_KIND = 11;
    }

    // Preallocated scratch returns, so the hot path never allocates.
    private final float[] boatPlace = new float[3];
    private float lastLift;
    private final float[] blobPlace = new float[3];
    /** The climbing blob. */
    private final BlobBody blobBody;
    private final float[] smotherPlace = new float[3];
    /** The smother shell. */
    private final SmotherShell smotherBody;
    private final float[] wingPlace = new float[3];
    /** The wings. */
    private final WingHull wingHull;

    public Swarm(BodyFrame body) {
        this(body, null, null);
    }

    /**
     * A swarm for {@code body} whose cubes, when {@code from} and
     * {@code source} are given, start from the matching cubes of
     * another swarm.
     */
    Swarm(BodyFrame body, @Nullable Swarm from, @Nullable int[] source) {
        this.size = body.count;
        this.px = new float[size];
        this.py = new float[size];
        this.pz = new float[size];
        this.vx = new float[size];
        this.vy = new float[size];
        this.vz = new float[size];
        this.tx = new float[size];
        this.ty = new float[size];
        this.tz = new float[size];
        this.cohesion = new float[size];
        this.holdUntil = new float[size];
        this.pin = new float[size];
        this.form = new float[size];
        this.scale = new float[size];
        this.cubeShare = new float[size];
        this.blockShare = new float[size];
        this.blockFlush = new float[size];
        this.waterShare = new float[size];
        this.boat = new BoatHull(size);
        this.climbShare = new float[size];
        this.blobBody = new BlobBody(size);
        this.smotherShare = new float[size];
        this.smotherBody = new SmotherShell(size);
        this.wingShare = new float[size];
        this.wingHull = new WingHull(size);
        this.landing = new HardLanding(size);
        this.parting = new Parting(size);
        this.blast = new Blast(size);
        this.spin = new float[size];
        this.spinX = new float[size];
        this.spinY = new float[size];
        this.spinZ = new float[size];
        this.spinRate = new float[size];
        this.activation = new float[size];
        this.r0 = new float[size];
        this.r1 = new float[size];
        this.r2 = new float[size];
        this.r3 = new float[size];

        for (int k = 0; k < size; k++) {
            // Deterministic in the cube index.
            r0[k] = hash(k, 1);
            r1[k] = hash(k, 2);
            r2[k] = hash(k, 3);
            r3[k] = hash(k, 4);

            // A random unit tumble axis and a signed tumble rate.
            float axisTheta = hash(k, 5) * TAU;
            float axisZ = hash(k, 6) * 2f - 1f;
            float ring = (float) Math.sqrt(1f - axisZ * axisZ);
            spinX[k] = ring * Mth.cos(axisTheta);
            spinY[k] = ring * Mth.sin(axisTheta);
            spinZ[k] = axisZ;
            // Rate magnitude is 4 to 13 radians per second, and each sign is about equally likely.
            spinRate[k] = (4f + 9f * hash(k, 7)) * (hash(k, 8) < 0.5f ? -1f : 1f);
        }

        snapToBody(body);
        if (from != null && source != null) {
            inherit(from, source);
        }
        this.cubeLayout = new CubeLayout(body, size);
    }

    /** Start each cube loose from where its {@code source} cube in {@code from} is drawn. */
    private void inherit(Swarm from, int[] source) {
        for (int k = 0; k < size; k++) {
            int s = source[k];
            // Where the cube is drawn: blended towards its target by pin.
            px[k] = Mth.lerp(from.pin[s], from.px[s], from.tx[s]);
            py[k] = Mth.lerp(from.pin[s], from.py[s], from.ty[s]);
            pz[k] = Mth.lerp(from.pin[s], from.pz[s], from.tz[s]);
            vx[k] = from.vx[s];
            vy[k] = from.vy[s];
            vz[k] = from.vz[s];
            // Capped low so inherited cubes start loose and drift to their new targets.
            cohesion[k] = Math.min(from.cohesion[s], 0.15f);
            holdUntil[k] = from.holdUntil[s];
            pin[k] = 0f;
            // With pin forced to 0, form may be anything up to 1. Taking the larger value keeps a
            // cube that was shown loose from counting as unformed.
            form[k] = Math.max(from.form[s], 1f - from.pin[s]);
            scale[k] = from.scale[s];
            spin[k] = from.spin[s];
            spinX[k] = from.spinX[s];
            spinY[k] = from.spinY[s];
            spinZ[k] = from.spinZ[s];
            spinRate[k] = from.spinRate[s];
            r0[k] = from.r0[s];
            r1[k] = from.r1[s];
            r2[k] = from.r2[s];
            r3[k] = from.r3[s];
            activation[k] = -1f;
        }
        // The positions already carry the old swarm's lift, so the first step adds only the change.
        lastLift = from.lastLift;
    }

    /**
     * A swarm for {@code body} that carries on the state of another swarm,
     * cube for cube through {@code source}; tumble axes and random inputs
     * are kept only where {@code same} says the cube is the same.
     */
    static Swarm continued(BodyFrame body, Swarm from, int[] source, boolean[] same) {
        // A fresh swarm gives every cube its own hash inputs and tumble, and keeps them where same
        // is false. waterShare and wingShare are not copied, since computeTarget rewrites them
        // each step.
        Swarm s = new Swarm(body);
        for (int k = 0; k < s.size; k++) {
            int o = source[k];
            s.px[k] = from.px[o];
            s.py[k] = from.py[o];
            s.pz[k] = from.pz[o];
            s.vx[k] = from.vx[o];
            s.vy[k] = from.vy[o];
            s.vz[k] = from.vz[o];
            s.tx[k] = from.tx[o];
            s.ty[k] = from.ty[o];
            s.tz[k] = from.tz[o];
            s.cohesion[k] = from.cohesion[o];
            s.holdUntil[k] = from.holdUntil[o];
            s.pin[k] = from.pin[o];
            s.form[k] = from.form[o];
            s.scale[k] = from.scale[o];
            s.activation[k] = from.activation[o];
            s.cubeShare[k] = from.cubeShare[o];
            s.blockShare[k] = from.blockShare[o];
            s.blockFlush[k] = from.blockFlush[o];
            s.climbShare[k] = from.climbShare[o];
            s.smotherShare[k] = from.smotherShare[o];
            s.spin[k] = from.spin[o];
            if (same[k]) {
                s.spinX[k] = from.spinX[o];
                s.spinY[k] = from.spinY[o];
                s.spinZ[k] = from.spinZ[o];
                s.spinRate[k] = from.spinRate[o];
                s.r0[k] = from.r0[o];
                s.r1[k] = from.r1[o];
                s.r2[k] = from.r2[o];
                s.r3[k] = from.r3[o];
            }
        }
        s.flightEndTime = from.flightEndTime;
        s.flightStartTime = from.flightStartTime;
        s.lastLift = from.lastLift;
        // The hard landing is carried over through the same mapping.
        s.landing.continueFrom(from.landing, source);
        return s;
    }

    /** True while the boat is active. */
    public boolean waterActive() {
        return boat.active();
    }

    public float boatYaw() { return boat.yaw(); }

    public boolean onPaddle(int k) { return boat.onPaddle(k); }

    /** True while the climbing blob is active. */
    public boolean climbActive() { return blobBody.active(); }

    /** True while the smother shell is active. */
    public boolean smotherActive() { return smotherBody.active(); }

    /** Copy cube {@code k}'s nine-float blob frame into {@code out}. */
    public void climbFrame(int k, float[] out) {
        System.arraycopy(blobBody.frames, k * 9, out, 0, 9);
    }

    public float climbSpacing() { return blobBody.spacing(); }

    /**
     * How far the head lags its target: the mean horizontal lag and a high
     * percentile of the vertical lag of the cubes above {@link #HEAD_FROM},
     * leaving out wing cubes.
     */
    public void headLag(BodyFrame body, float[] out) {
        float x = 0f, z = 0f; int n = 0;
        // Grown only when too small and reused, so repeated calls do not allocate.
        if (headLags.length < size) headLags = new float[size];
        // Also bounded by body.count, in case the body has fewer cubes than the swarm.
        for (int k = 0; k < size && k < body.count; k++) {
            if (body.cy[k] < HEAD_FROM || wingShare[k] > 0f) continue;
            x += px[k] - tx[k];
            z += pz[k] - tz[k];
            headLags[n++] = py[k] - ty[k];
        }
        if (n == 0) out[0] = out[1] = out[2] = 0f;
        else {
            Arrays.sort(headLags, 0, n);
            out[0] = x / n;
            // For 10 head cubes this picks sorted index 8, the ninth smallest vertical lag.
            out[1] = headLags[Math.min(n - 1, (int) (n * HEAD_TOP_SHARE))];
            out[2] = z / n;
        }
    }

    /** Body height from which a cube counts as the head. */
    private static final float HEAD_FROM = 1.8f;

    /** Which percentile of the head's vertical lag is reported. */
    private static final float HEAD_TOP_SHARE = 0.85f;
    private float[] headLags = new float[0];

    /** True while the wings are active. */
    public boolean wingsActive() { return wingHull.active(); }

    public boolean wingLook(int k) { return wingHull.looksLikeFeather(k); }

    public int wingPatchFrom(int k) { return wingHull.patchFrom(k); }
    public int wingPatchTo(int k) { return wingHull.patchTo(k); }
    public int wingPatchMain(int k) { return wingHull.patchMain(k); }
    public float wingSplit(int k) { return wingHull.split(k); }

    public void wingPatchOffset(int k, int place, float[] out) { wingHull.patchOffset(k, place, out); }

    public void wingPlaceFrame(int k, int place, float[] out) { wingHull.placeFrame(k, place, out); }

    public int wingColor(int place) { return wingHull.color(place); }

    public float wingGlow(int k, int place) { return wingHull.glow(k, place); }

    public boolean wingHot(int k) { return wingHull.hot(k); }

    /** Copy cube {@code k}'s nine-float wing frame into {@code out}. */
    public void wingFrame(int k, float[] out) {
        System.arraycopy(wingHull.frames, k * 9, out, 0, 9);
    }

    /** Snap every cube onto a body. */
    public void snapToBody(BodyFrame body) {
        for (int k = 0; k < size; k++) {
            px[k] = tx[k] = body.cx[k];
            py[k] = ty[k] = body.cy[k];
            pz[k] = tz[k] = body.cz[k];
            vx[k] = vy[k] = vz[k] = 0f;
            cohesion[k] = 1f;
            holdUntil[k] = 0f;
            pin[k] = 1f;
            form[k] = 0f;
            spin[k] = 0f;
            scale[k] = 1f;
            activation[k] = -1f;
        }
    }

    /** Stagger the morph-in launch by body height, lowest first. */
    public void beginMorphIn(BodyFrame body) {
        beginMorphIn(body, 0f);
    }

    /** Stagger the morph-in launch, shifting the whole wave forward by {@code startTime}. */
    public void beginMorphIn(BodyFrame body, float startTime) {
        for (int k = 0; k < size; k++) {
            // A cube at height 1 launches 0.5 s after one at height 0, with up to 0.12 s of extra
            // jitter.
            activation[k] = startTime + body.height(k) * 0.5f + r0[k] * 0.12f;
        }
    }

    /** Draw every cube in to a point, ready to re-form. */
    public void gatherAt(float x, float y, float z, float spread, float time) {
        for (int k = 0; k < size; k++) {
            px[k] = x + (r0[k] - 0.5f) * spread;
            py[k] = y + (r1[k] - 0.5f) * spread;
            pz[k] = z + (r2[k] - 0.5f) * spread;
            vx[k] = vy[k] = vz[k] = 0f;
            pin[k] = 0f;
            form[k] = 1f;
            cohesion[k] = 0.2f;
            // Each cube is held loose for 0.03 to 0.23 s before cohesion recovers.
            holdUntil[k] = time + 0.03f + 0.2f * r3[k];
            activation[k] = -1f;
        }
    }

    /** Loosen the swarm and kick it outward, as if the player leapt. */
    public void onJump(float time) {
        for (int k = 0; k < size; k++) {
            // Pinned cubes and cubes on the boat, the blob or the shell stay put.
            if (pin[k] > 0.5f || waterShare[k] > 0.5f || climbShare[k] > 0.5f || smotherShare[k] > 0.5f) continue;
            // Cohesion is capped at 0.3 to 0.8, lower for most cubes because r1 enters squared.
            cohesion[k] = Math.min(cohesion[k], 0.3f + 0.5f * r1[k] * r1[k]);
            holdUntil[k] = time + 0.04f + 0.18f * r2[k];
            vx[k] += (r0[k] - 0.5f) * 0.8f;
            // r3 - 0.3 biases the kick upward: -0.18 to 0.42.
            vy[k] += (r3[k] - 0.3f) * 0.6f;
            vz[k] += (r2[k] - 0.5f) * 0.8f;
        }
    }

    /**
     * Shock the swarm outward from a landing.
     *
     * <p>Unlike a jump, this is concentrated under the feet: the lowest
     * cubes get thrown out while the higher ones only loosen.</p>
     *
     * @param impact landing strength
     */
    public void onLand(BodyFrame body, float time, float impact) {
        for (int k = 0; k < size; k++) {
            if (pin[k] > 0.5f || waterShare[k] > 0.5f || climbShare[k] > 0.5f || smotherShare[k] > 0.5f) continue;
            float h = body.height(k);
            // Higher cubes are held loose longer, so the shock travels up the body.
            holdUntil[k] = time + h * 0.22f + 0.05f * r0[k];
            // At height 0 with impact 1, cohesion is capped at 0.2; the cap rises to 0.5 as height
            // nears 1.
            cohesion[k] = Math.min(cohesion[k], 0.5f - 0.3f * impact * (1f - h));
            // The 0.001 avoids dividing by zero for a cube on the vertical axis.
            float radial = (float) Math.sqrt(px[k] * px[k] + pz[k] * pz[k]) + 0.001f;
            // Push falls to 0 at height 0.4. With impact 1, height 0.2 and r1 0.5, it is 1.5.
            float push = impact * 3f * (1f - h / 0.4f) * (0.5f + r1[k]);
            if (h < 0.4f) {
                vx[k] += px[k] / radial * push;
                vz[k] += pz[k] / radial * push;
                // Pop them upward too.
                vy[k] += impact * 1.4f * r2[k];
            }
        }
    }

    /** Start a hard landing. */
    public void onImpact(BodyFrame body, float time, float impact, float fallSpeed) {
        landing.begin(this, body, time, impact, fallSpeed);
    }

    /** True while a hard landing is active. */
    public boolean impactActive() { return landing.active; }

    /** When the hard landing began. */
    public float impactTime() { return landing.time; }

    public float spillLevel() { return landing.spillLevel; }

    public float splashReturnDelay(float strength, float rest) {
        return landing.returnDelay(strength, rest);
    }

    /**
     * How visible cube {@code k} should be in first person, for an eye at
     * the given position: cubes close to the eye fade out.
     */
    public float firstPersonVisibility(int k, float eyeX, float eyeY, float eyeZ) {
        boolean flown = flight != null && flight.departed(k);

        // Boat cubes fade out only very near the eye.
        float visibility = 0f;
        if (waterShare[k] > 0f) {
            float ex = px[k] - eyeX, ey = py[k] - eyeY, ez = pz[k] - eyeZ;
            // Boat cubes are hidden within 0.15 of the eye and fully shown from 0.35.
            visibility = waterShare[k] * smooth(Mth.clamp(
                    ((float) Math.sqrt(ex * ex + ey * ey + ez * ez) - 0.15f) / 0.2f, 0f, 1f));
        }

        // Blob cubes fade out nearer the eye inside the pod.
        if (climbShare[k] > 0f) {
            float ex = px[k] - eyeX, ey = py[k] - eyeY, ez = pz[k] - eyeZ;
            // Inside the pod blob cubes fade from 0.25 to 0.5; otherwise from 0.55 to 0.8.
            float near = blobBody.inPod(k) ? 0.25f : 0.55f;
            float fromEye = smooth(Mth.clamp(((float) Math.sqrt(ex * ex + ey * ey + ez * ez) - near) / 0.25f, 0f, 1f));
            visibility = Math.max(visibility, climbShare[k] * fromEye);
        }

        if (smotherShare[k] > 0f) {
            float ex = px[k] - eyeX, ey = py[k] - eyeY, ez = pz[k] - eyeZ;
            float fromEye = smooth(Mth.clamp(((float) Math.sqrt(ex * ex + ey * ey + ez * ez) - 0.35f) / 0.3f, 0f, 1f));
            visibility = Math.max(visibility, smotherShare[k] * fromEye);
        }

        // A disguise that leaves the body is judged by distance from the eye alone.
        if (spreading && blockShare[k] > 0f) {
            float ex = px[k] - eyeX, ey = py[k] - eyeY, ez = pz[k] - eyeZ;
            return smooth(Mth.clamp(((float) Math.sqrt(ex * ex + ey * ey + ez * ez) - 0.35f) / 0.4f, 0f, 1f));
        }

        // Only flown, splashed or blasted cubes go on to the distance test below.
        if (!flown && (!landing.active || !landing.splashed[k]) && !blast.away(k)) return visibility;

        // Cubes off the body show once they are away from both the body and the eye.
        float dx = px[k] - tx[k], dy = py[k] - ty[k], dz = pz[k] - tz[k];
        float toBody = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A flown cube is also measured against its target at the destination.
        if (flown) {
            dx += flight.destX; dy += flight.destY; dz += flight.destZ;
            toBody = Math.min(toBody, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        // Shown from 0.2 off the body, fully at 0.55; from the eye, from 0.5, fully at 1.0.
        float fromBody = Mth.clamp((toBody - 0.2f) / 0.35f, 0f, 1f);
        float ex = px[k] - eyeX, ey = py[k] - eyeY, ez = pz[k] - eyeZ;
        float fromEye = Mth.clamp((((float) Math.sqrt(ex * ex + ey * ey + ez * ez)) - 0.5f) / 0.5f, 0f, 1f);
        return Math.max(visibility, smooth(fromBody) * smooth(fromEye));
    }

    /**
     * Smoothstep: 0 maps to 0, 1 to 1, 0.5 to 0.5, with zero slope at both ends.
     */
    static float smooth(float t) { return t * t * (3f - 2f * t); }

    /** The flight in progress, or null. */
    @Nullable
    private Flight flight;
    /** When the last flight landed, or -100 if none has. */
    private float flightEndTime = -100f;
    /** Whether the current disguise leaves the body. */
    private boolean spreading;
    /** When the current flight began. */
    private float flightStartTime;

    /** Start a flight. */
    public void beginFlight(BodyFrame body, float time,
                            float destX, float destY, float destZ,
                            float handX, float handY, float handZ) {
        flight = Flight.plan(this, body, time,
                destX, destY, destZ,
                handX, handY, handZ);
        flightStartTime = time;
    }

    /** Squeeze the body through holes. */
    public void beginSqueeze(BodyFrame body, float time,
                             float destX, float destY, float destZ,
                             float[] holes, float dirX, float dirZ,
                             float depth) {
        flight = Flight.squeeze(this, body, time, destX, destY, destZ,
                holes, dirX, dirZ, depth);
        flightStartTime = time;
    }

    /**
     * Forget the flight in progress: the cubes that left loosen and
     * settle back onto the body.
     */
    public void cancelFlight(float time) {
        // Without a flight in progress, nothing changes.
        if (flight == null) return;
        for (int k = 0; k < size; k++) {
            if (flight.departed(k)) {
                cohesion[k] = Math.min(cohesion[k], 0.25f);
                holdUntil[k] = time + 0.1f * r0[k];
            }
        }
        flight = null;
    }

    /** The flight's camera glide, or -1 with no flight. */
    public float cameraGlide(float time) {
        return flight != null ? flight.cameraGlide(time) : -1f;
    }

    /** Into {@code out}: the camera's arc offset for {@code glide}, or zero with no flight. */
    public void cameraArc(float glide, float[] out) {
        if (flight != null) flight.cameraArc(glide, out);
        else out[0] = out[1] = out[2] = 0f;
    }

    public boolean squeezing() { return flight != null && flight.squeeze(); }

    /** True while a flight is in progress. */
    public boolean flying() { return flight != null; }

    /** True once every cube of the flight in progress has landed. */
    public boolean flightLanded(float time) {
        return flight != null && flight.allLanded(time);
    }

    /** When the current flight began. */
    public float flightStartTime() { return flightStartTime; }

    /** When the last flight landed, or -100 if none has. */
    public float flightEndTime() { return flightEndTime; }

    /** Strike the cubes with a blow. */
    public void onBlow(float time, float hitX, float hitY, float hitZ,
                       float dirX, float dirY, float dirZ, float strength) {
        Blow.strike(this, time, hitX, hitY, hitZ, dirX, dirY, dirZ, strength);
    }

    /** Blast the body apart from an explosion at the given origin. */
    public void onBlast(BodyFrame body, float time,
                        float originX, float originY, float originZ,
                        float strength) {
        blast.begin(this, body, time, originX, originY, originZ, strength);
    }

    public boolean onTheGround() { return blast.active || landing.active; }

    public boolean blastActive() { return blast.active; }

    public boolean blastHoldsBody(float time) { return blast.holdsBody(time); }

    public float blastTornShare() { return blast.tornShare; }

    public float partingWidest() { return parting.widest; }

    public float partingClearance() { return parting.clearance; }

    /** Blocked share of the parting slice, or -1 with fewer than 20 voxels. */
    public float partingSliceBlocked() {
        // Below 20 voxels the ratio is too coarse, and with none it would divide by zero.
        return parting.sliceVoxels < 20
                ? -1f : (float) parting.sliceBlocked / parting.sliceVoxels;
    }

    public boolean spreading() {
        return spreading;
    }

    /** Advance every cube by one frame of {@code m}. */
    public void step(Motion m, BodyFrame body) {
        float dt = m.dt;
        // A zero or negative step changes nothing, not even the lift bookkeeping or the end of a
        // flight.
        if (dt <= 0f) return;
        spreading = m.disguise != null && m.disguise.leavesBody;

        // Carry every cube by this frame's change in lift.
        float lifted = m.lift - lastLift;
        lastLift = m.lift;
        if (lifted != 0f) {
            for (int k = 0; k < size; k++) py[k] += lifted;
        }

        // Frame-rate independent eases. At dt 0.05, pinRelease is about 0.18 and formEase about
        // 0.30 of the remaining gap.
        float pinRelease = 1f - (float) Math.exp(-dt * 4f);
        float formEase = 1f - (float) Math.exp(-dt * 7f);

        Flight flight = this.flight;
        if (flight != null) {
            // The flight ends once it has reached its destination and every cube has landed.
            if (!flight.reached() || !flight.allLanded(m.time)) {
                flight.followAnchor(m.moveX, m.moveY, m.moveZ);
            } else {
                flight = null;
                this.flight = null;
                flightEndTime = m.time;
            }
        }
        landing.update(m.time);
        blast.update(m.time);
        boolean crashing = landing.crashing(m.time);

        boat.follow(this, body, m);
        blobBody.begin(body, m);
        smotherBody.begin(body, m);
        wingHull.begin(body, m);
        parting.begin(m);
        Shapeshift shift = this.shift;
        // A stale old look is abandoned before the loop, so no cube is held on it this frame.
        if (shift != null && shift.fromIsStale()) shift.abort();

        for (int k = 0; k < size; k++) {
            // Last frame's target, for carrying climbing cubes along.
            float lastX = tx[k], lastY = ty[k], lastZ = tz[k];
            float wasClimbing = climbShare[k];
            computeTarget(k, m, body);

            // During a shapeshift, cubes are held on the old look until they launch from it.
            if (shift != null && !shift.finished()) {
                if (shift.holds(k, m.time)) {
                    holdOnOldLook(k, shift);
                    continue;
                }
                if (shift.takeLaunch(k)) launchFromOldLook(k, m.time, shift);
            }

            // activation is non-negative only until launch, and launch sets it to -1, so each cube
            // bursts once. Morph-out never launches pending cubes.
            if (m.phase != MorphPhase.MORPH_OUT && activation[k] >= 0f) {
                // Stand still on the body until this cube's launch time.
                if (m.phaseTime < activation[k]) { holdOnBody(k, m); continue; }
                launch(k, m.time, body);
            }

            float pinGoal = m.phase == MorphPhase.MORPH_OUT ? morphOutPin(k, m.phaseTime, body) : 0f;
            // Pin rises to its goal at once but falls off only by pinRelease each frame, so cubes
            // snap onto the body and let go gradually.
            pin[k] = pinGoal >= pin[k] ? pinGoal : pin[k] + (pinGoal - pin[k]) * pinRelease;
            // A cube can only be as formed as it is unpinned.
            float formGoal = m.phase == MorphPhase.MORPH_OUT ? 1f - pinGoal : 1f;
            form[k] = Math.min(form[k] + (formGoal - form[k]) * formEase, 1f - pin[k]);

            // A flight, a blast or a hard landing that owns a cube replaces cohesion, carrying and
            // the spring for it. Only the spin still advances. The order decides which of them
            // wins.
            if (flight != null && flight.fly(this, k, m.time, dt)) {
                updateSpin(k, m, dt);
                continue;
            }
            blast.reach(this, k, m.time);
            if (blast.free(this, k, m.time)) {
                blast.flyFree(this, k, m, dt);
                updateSpin(k, m, dt);
                continue;
            }
            if (landing.free(this, k, m.time)) {
                landing.flyFree(this, k, m, dt);
                updateSpin(k, m, dt);
                continue;
            }

            updateCohesion(k, m, dt);
            // A cube that stays on the blob is carried along with its moving target.
            float carried = Math.min(wasClimbing, climbShare[k]);
            if (carried > 0f) {
                carryAlong(k, m, carried,
                        tx[k] - lastX, ty[k] - lastY, tz[k] - lastZ);
            }
            integrate(k, m, dt);
            boat.keepAfloat(this, k);
            landing.afterSpring(this, k, m, crashing, dt);
            updateSpin(k, m, dt);
        }
        if (shift != null) {
            shift.step(this, m);
            if (shift.finished()) this.shift = null;
        }
        // Runs after every cube has moved. A sum of finite values that overflows also counts as
        // lost.
        recoverLost();
    }

    /**
     * Put back any cube whose position or velocity is no longer finite:
     * onto its target if that is finite, otherwise to a fixed spot.
     */
    private void recoverLost() {
        for (int k = 0; k < size; k++) {
            if (!Float.isFinite(px[k] + py[k] + pz[k]
                    + vx[k] + vy[k] + vz[k])) {
                boolean placed = Float.isFinite(tx[k] + ty[k] + tz[k]);
                // Without a finite target the cube goes to (0, 1, 0).
                px[k] = placed ? tx[k] : 0f;
                py[k] = placed ? ty[k] : 1f;
                pz[k] = placed ? tz[k] : 0f;
                vx[k] = vy[k] = vz[k] = 0f;
            }
        }
    }

    /** Hold a cube on its place in the shapeshift's old look. */
    private void holdOnOldLook(int k, Shapeshift shift) {
        int s = shift.source[k];
        BodyFrame from = shift.from;
        px[k] = tx[k] = from.cx[s];
        py[k] = ty[k] = from.cy[s];
        pz[k] = tz[k] = from.cz[s];
        vx[k] = vy[k] = vz[k] = 0f;
        pin[k] = 1f;
        form[k] = 0f;
        spin[k] = 0f;
        cohesion[k] = 1f;
    }

    /** Launch a cube from its place in the old look, outward along its normal. */
    private void launchFromOldLook(int k, float time, Shapeshift shift) {
        int s = shift.source[k];
        BodyFrame from = shift.from;
        px[k] = from.cx[s];
        py[k] = from.cy[s];
        pz[k] = from.cz[s];
        pin[k] = 0f;
        burst(k, time, from.nx[s], from.ny[s], from.nz[s]);
    }

    private void burst(int k, float time, float nx, float ny, float nz) {
        // The 1e-6 keeps a zero normal from dividing by zero; such a cube gets only the upward
        // kick.
        float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1e-6f;
        // Outward speed is 0.6 to 2.4, and the upward extra is 0 to 0.4.
        float speed = 0.6f + 1.8f * r1[k];
        vx[k] = nx / nLen * speed;
        vy[k] = ny / nLen * speed + 0.4f * r2[k];
        vz[k] = nz / nLen * speed;
        // Fully loose for a moment, so the burst is not pulled straight back.
        cohesion[k] = 0f;
        // Cohesion stays at 0 for 0.08 to 0.38 seconds.
        holdUntil[k] = time + 0.08f + 0.3f * r3[k];
    }

    private void computeTarget(int k, Motion m, BodyFrame body) {
        float bx = body.cx[k], by = body.cy[k], bz = body.cz[k];

        // Pull towards the cube layout, raised 0.45 above it.
        float share = Swarm.smooth(Mth.clamp(m.cube * 1.5f - r0[k] * 0.5f, 0f, 1f));
        cubeShare[k] = share;
        if (share > 0f) {
            bx += (cubeLayout.x[k] - bx) * share;
            by += (0.45f + cubeLayout.y[k] - by) * share;
            bz += (cubeLayout.z[k] - bz) * share;
        }

        blockShare[k] = 0f;
        blockFlush[k] = 0f;
        // blockShare is 0 or 1, and it is only set while a disguise exists. That makes the
        // m.disguise reads below non-null.
        if (m.disguise != null && m.disguise.isBlock(k, m.disguiseForming, m.disguiseTime)) {
            blockFlush[k] = m.disguise.flush(k, m.disguiseForming, m.disguiseTime);
            blockShare[k] = 1f;
        }

        if (blockShare[k] > 0f && m.disguiseMovesVoxels) {
            // Half a cube inside the block's texel; cubes without a texel sit at its centre.
            int texel = m.disguise.texelOf[k];
            BlockSkin block = m.disguise.skin;
            if (texel >= 0) {
                bx = block.x[texel] - block.nx[texel] * 0.5f;
                by = m.blockCenterY + block.y[texel] - block.ny[texel] * 0.5f;
                bz = block.z[texel] - block.nz[texel] * 0.5f;
            } else {
                bx = 0f;
                by = m.blockCenterY;
                bz = 0f;
            }
        }

        // Only cubes outside a block disguise join the boat, the blob, the shell or the wings.
        waterShare[k] = 0f;
        // The boat, blob, shell and wings blend in that fixed order, each from the result of the
        // one before. A later layer with share 1 overrides the earlier ones.
        if (blockShare[k] <= 0f) {
            float onBoat = boat.target(this, k, m, boatPlace);
            if (onBoat > 0f) {
                bx += (boatPlace[0] - bx) * onBoat;
                by += (boatPlace[1] - by) * onBoat;
                bz += (boatPlace[2] - bz) * onBoat;
                waterShare[k] = onBoat;
            }
        }

        climbShare[k] = 0f;
        if (blockShare[k] <= 0f) {
            float onBlob = blobBody.target(this, k, m, body, blobPlace);
            if (onBlob > 0f) {
                bx += (blobPlace[0] - bx) * onBlob;
                by += (blobPlace[1] - by) * onBlob;
                bz += (blobPlace[2] - bz) * onBlob;
                climbShare[k] = onBlob;
            }
        }

        smotherShare[k] = 0f;
        if (blockShare[k] <= 0f) {
            float onShell = smotherBody.target(this, k, m, body, smotherPlace);
            if (onShell > 0f) {
                bx += (smotherPlace[0] - bx) * onShell;
                by += (smotherPlace[1] - by) * onShell;
                bz += (smotherPlace[2] - bz) * onShell;
                smotherShare[k] = onShell;
            }
        }

        wingShare[k] = 0f;
        if (blockShare[k] <= 0f) {
            float onWing = wingHull.target(this, k, m, wingPlace);
            if (onWing > 0f) {
                bx += (wingPlace[0] - bx) * onWing;
                by += (wingPlace[1] - by) * onWing;
                bz += (wingPlace[2] - bz) * onWing;
                wingShare[k] = onWing;
            } else if (climbShare[k] <= 0f && waterShare[k] <= 0f && wingHull.stooping()) {
                // Cubes off the wings, the blob and the boat stoop with the wings.
                wingPlace[0] = bx;
                wingPlace[1] = by;
                wingPlace[2] = bz;
                wingHull.stoop(wingPlace);
                bx = wingPlace[0];
                by = wingPlace[1];
                bz = wingPlace[2];
            }
        }

        // The base target is stored here; the landing, parting, flight and lift below adjust it in
        // place, in that order.
        tx[k] = bx;
        ty[k] = by;
        tz[k] = bz;
        scale[k] = m.scale;
        // Shell cubes grow by the shell's cover.
        if (smotherShare[k] > 0f) scale[k] *= 1f + (smotherBody.cover() - 1f) * smotherShare[k];

        if (m.elytraScale < 1f && isElytra(k, body)) scale[k] *= m.elytraScale;

        if (blockShare[k] > 0f) scale[k] *= m.disguise.size(k, m.disguiseForming, m.disguiseTime);

        if (landing.active) landing.applyTarget(this, k, m.time, body);

        if (parting.active()) {
            // Parting treats a cube as part of the body only if it is off the blob and has not
            // flown off.
            boolean onBody = climbShare[k] <= 0f
                    && (flight == null || !flight.departed(k));
            parting.apply(this, k, m.time, onBody);
        }

        // Cubes bound for the flight's destination aim there.
        if (flight != null && flight.aimsAtDestination(k, m.time)) {
            tx[k] += flight.destX;
            ty[k] += flight.destY;
            tz[k] += flight.destZ;
        }
        // Added last, so every target carries the same lift that step shifted the positions by.
        ty[k] += m.lift;
    }

    private boolean isElytra(int k, BodyFrame body) {
        if (body.types == null) return false;
        // Compared by identity, so a new type table array rebuilds the cache; the same array is
        // not rechecked.
        if (elytraOf != body.types) {
            // Decide the elytra materials once per type table, then ask by material.
            elytraOf = body.types;
            elytraMaterial = new boolean[body.types.length];
            for (int i = 0; i < body.types.length; i++) {
                elytraMaterial[i] = VoxelTypes.isElytra(body.types[i]);
            }
        }
        int material = body.material[k];
        // Materials past the end of the table count as not elytra.
        return material < elytraMaterial.length && elytraMaterial[material];
    }

    private void holdOnBody(int k, Motion m) {
        px[k] = tx[k];
        py[k] = ty[k];
        pz[k] = tz[k];
        vx[k] = vy[k] = vz[k] = 0f;
        pin[k] = 1f;
    }

    private void launch(int k, float time, BodyFrame body) {
        activation[k] = -1f;
        burst(k, time, body.nx[k], body.ny[k], body.nz[k]);
    }

    /** Bottom-up: pin each cube once the morph-out wave passes its height. */
    private float morphOutPin(int k, float phaseTime, BodyFrame body) {
        float start = body.height(k) * 0.45f + r0[k] * 0.1f;
        return Swarm.smooth(Mth.clamp((phaseTime - start) / 0.4f, 0f, 1f));
    }

    /**
     * Ease each cube's cohesion towards a resting value set by the body's
     * motion and by what the cube has joined.
     */
    private void updateCohesion(int k, Motion m, float dt) {
        float rest = 1f;
        if (m.phase != MorphPhase.MORPH_OUT) {
            // Wake loosens cubes unevenly. With r2 0.5 it removes about 0.15 per unit of wake;
            // with r2 near 1, 0.85.
            rest -= m.wake * (float) Math.pow(r2[k], 2.5) * 0.85f;
            if (m.airborne) rest = Math.min(rest, 0.55f + 0.45f * r0[k]);
            // A few cubes always hang loose.
            if (r3[k] > 0.965f) rest = Math.min(rest, 0.55f);
            rest -= m.looseness * (0.3f + 0.7f * r2[k]);
        }
        // Cubes on the boat stay fully cohesive.
        if (waterShare[k] > 0.5f) rest = 1f;
        // A cube fully on or fully off the blob rests at 0.9 as its blob value; one halfway joined
        // rests at 0.75. That value is then blended in by the climb share.
        if (climbShare[k] > 0f) rest = Mth.lerp(climbShare[k], rest, Mth.lerp(Math.abs(2f * climbShare[k] - 1f), 0.75f, 0.9f));
        // Disguise cubes tighten as the block settles.
        if (blockShare[k] > 0f) rest = Mth.lerp(blockFlush[k], 0.7f, 1f);

        // The resting value is computed but not applied until the hold expires.
        if (m.time < holdUntil[k]) return;

        // Loosening is faster than tightening.
        float rate = 3.5f * (rest < cohesion[k] ? 3f : 1f);
        cohesion[k] += (rest - cohesion[k]) * (1f - (float) Math.exp(-dt * rate));
    }

    /** Move a cube by its target's motion plus the body's, unless the body teleported. */
    private void carryAlong(int k, Motion m, float share,
                            float dx, float dy, float dz) {
        // Target motion and body motion are summed, so a blob cube follows both its place sliding
        // over the blob and the body moving under it.
        float wx = dx + m.moveX, wy = dy + m.moveY, wz = dz + m.moveZ;
        if (m.teleported) {
            return;
        }
        px[k] += wx * share;
        py[k] += wy * share;
        pz[k] += wz * share;
    }

    private void integrate(int k, Motion m, float dt) {
        float c = cohesion[k];

        // How much of the body's own motion this cube takes along; the
        // rest is left behind as lag.
        boolean departed = flight != null && flight.departed(k);
        // A departed cube takes none of the body's move and keeps its own path. On a teleport
        // every other cube takes all of it, so nothing is left trailing across the jump. Otherwise
        // a cube takes 0.4 to 1.0 of the move, by cohesion.
        float inherit = departed ? 0f : m.teleported ? 1f : 0.4f + 0.6f * c;
        // Each further term pulls inherit towards 1 by a share of what is left, so it never
        // exceeds 1. Boat cubes take the full motion.
        inherit += (1f - inherit) * waterShare[k];
        float glide = Math.max(
                m.wingPose != null ? m.wingPose.gliding : 0f,
                m.gliding);
        if (!departed) inherit += (1f - inherit) * 0.5f * Math.max(wingShare[k], glide);
        // During morph-in, gliding removes the lag entirely. Otherwise wings and gliding remove at
        // most half of it.
        if (!departed && m.phase == MorphPhase.MORPH_IN) inherit += (1f - inherit) * glide;
        // Blob cubes are carried along separately.
        inherit *= 1f - climbShare[k];

        float keep = 1f - inherit;
        // The part of the body's move this cube does not take is subtracted here. That is what
        // leaves loose cubes lagging behind their target.
        px[k] -= m.moveX * keep;
        py[k] -= m.moveY * keep;
        pz[k] -= m.moveZ * keep;

        // Stiffer and more damped as cohesion rises.
        float stiffness = Mth.lerp(c * c, 7f, 260f) * (0.75f + 0.5f * r0[k]);
        float dampingRatio = 0.5f + 0.4f * c;
        // The damping ratio runs from 0.5 when loose to 0.9 when tight. The (1 - c) * 1.4 term
        // adds extra drag only to loose cubes.
        float damping = 2f * (float) Math.sqrt(stiffness) * dampingRatio + (1f - c) * 1.4f;

        // Loose cubes drift in the flow field.
        float flow = 3.2f * (1f - c);
        float t = m.time + r0[k] * 10f;
        float ax = stiffness * (tx[k] - px[k]) + flow * FlowField.x(py[k], pz[k], t);
        float ay = stiffness * (ty[k] - py[k]) + flow * FlowField.y(pz[k], px[k], t);
        float az = stiffness * (tz[k] - pz[k]) + flow * FlowField.z(px[k], py[k], t);

        // Implicit damping: stable at any dt, unlike explicit Euler on
        // a stiff spring.
        float denominator = 1f + dt * damping + dt * dt * stiffness;
        // With cohesion 1, r0 0.5 and dt 0.05 the stiffness is 260 and the damping about 29.0, so
        // the denominator is about 1 + 1.45 + 0.65 = 3.10. Velocity is divided down rather than
        // overshooting the target.
        vx[k] = (vx[k] + dt * ax) / denominator;
        vy[k] = (vy[k] + dt * ay) / denominator;
        vz[k] = (vz[k] + dt * az) / denominator;
        px[k] += vx[k] * dt;
        py[k] += vy[k] * dt;
        pz[k] += vz[k] * dt;
    }

    /** Tumble loose cubes and ease attached ones back to the nearest quarter turn. */
    private void updateSpin(int k, Motion m, float dt) {
        // Cohesion at or below 1/3 tumbles fully and is not pulled to a quarter turn. Cohesion 0.4
        // tumbles at 0.9 of its rate. Cohesion 1 does not tumble and eases back at rate 6.
        float detach = Math.min(1f, (1f - cohesion[k]) * 1.5f);
        float angle = spin[k] + spinRate[k] * dt * detach;
        float aligned = Math.round(angle / QUARTER_TURN) * QUARTER_TURN;
        angle += (aligned - angle) * (1f - (float) Math.exp(-dt * 6f * (1f - detach)));
        // Wraps the angle back into about -π to π.
        if (angle > Mth.PI) angle -= Mth.TWO_PI;
        else if (angle < -Mth.PI) angle += Mth.TWO_PI;
        spin[k] = angle;
    }

    /** Deterministic per-cube random in [0,1) from an integer seed. */
    private static float hash(int k, int salt) {
        // Relies on int multiplication wrapping on overflow.
        int h = k * 0x9e3779b1 + salt * 0x85ebca77;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        h *= 0x297a2d39;
        h ^= h >>> 15;
        // The top 24 bits fit a float mantissa exactly, so the result is in [0, 1) with even
        // steps.
        return (h >>> 8) / 16777216f;
    }
}
