package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BodyCapture;
import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Flight;
import fr.jallarex.client.swarm.MorphPhase;
import fr.jallarex.client.swarm.RawQuads;
import fr.jallarex.client.swarm.Swarm;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;

/**
 * The swarm for the player's own first-person arms.
 *
 * <p>Each arm is captured, voxelised, swarmed and stepped on its own every
 * frame while the form hides the model, following the body swarm's impact and
 * flight events.
 */
public final class FirstPersonArms {

    public record ArmSwarm(Swarm swarm, BodyFrame body, Identifier skin) {
    }

    private static final class Arm {
        final BodyCapture capture = new BodyCapture();
        final RawQuads quads = new RawQuads();
        final BodyFrame body = new BodyFrame();
        final Swarm.Motion motion = new Swarm.Motion();
        Swarm swarm;
        long lastNanos;

        Arm() {
            // The hand sits at 0.9 and the shoulder at 0.1 on the body frame's height scale.
            body.setHeightRange(HAND_Y, SHOULDER_Y);
        }
    }

    /** Height range of the arm, from hand to shoulder. */
    private static final float HAND_Y = 0.9f;
    private static final float SHOULDER_Y = 0.1f;
    /** Upper bound on a frame's time step. */
    private static final float MAX_FRAME_DT = 0.05f;
    /** Where the hand and shoulder sit on the body's height scale, for
     *  matching the body's impact spill. */
    private static final float HAND_IN_BODY = 0.37f;
    private static final float SHOULDER_IN_BODY = 0.75f;
    /** Share of the body the arm spans, for the flight departure delay. */
    private static final float ARM_SHARE_OF_BODY = 0.4f;

    /**
     * One arm state per side. All of them are dropped whenever no form hides the model, so the
     * next show starts fresh.
     */
    private static final Map<HumanoidArm, Arm> ARMS = new EnumMap<>(HumanoidArm.class);

    private FirstPersonArms() {
    }

    public static @Nullable ArmSwarm update(AbstractClientPlayer player, HumanoidArm side) {
        PlayerForm form = Forms.get(player.getId());
        if (form == null || !form.hidesModel()) {
            ARMS.clear();
            return null;
        }

        Arm arm = ARMS.computeIfAbsent(side, ignored -> new Arm());
        // A failed capture leaves the existing arm state untouched and draws nothing this frame.
        if (!arm.capture.captureArm(player, side, arm.quads)) return null;
        boolean layoutChanged = arm.body.update(arm.quads);
        if (arm.body.count == 0) return null;

        float visibility = form.armVisibility();
        if ((arm.swarm == null || layoutChanged) && visibility < 1f) {
            // Arm not fully visible yet: start the new swarm gathered at the
            // arm's centroid.
            arm.swarm = new Swarm(arm.body);
            float mx = 0, my = 0, mz = 0;
            for (int k = 0; k < arm.body.count; k++) {
                mx += arm.body.cx[k];
                my += arm.body.cy[k];
                mz += arm.body.cz[k];
            }
            // count is at least 1 here because of the check above, so the centroid never divides
            // by zero.
            float n = arm.body.count;
            arm.swarm.gatherAt(mx / n, my / n, mz / n, 0.35f, Forms.clock());
        } else if (arm.swarm == null || layoutChanged) {
            arm.swarm = new Swarm(arm.body);
            // Join a morph already in progress.
            if (form.phase() == MorphPhase.MORPH_IN) {
                arm.swarm.beginMorphIn(arm.body);
            } else if (form.phase() == MorphPhase.SWARM) {
                arm.swarm.beginMorphIn(arm.body, form.phaseTime());
            }
        }
        // The impact and transfer corrections multiply the scale, so they run after the step for
        // this frame.
        arm.swarm.step(motion(arm, form, player), arm.body);

        // Follow the body swarm's landing and flight events.
        Swarm body = form.swarm();
        if (body != null && body.impactActive()) applyImpact(arm, body, Forms.clock());
        if (body != null) applyTransfer(arm, body, Forms.clock());
        return new ArmSwarm(arm.swarm, arm.body, arm.capture.skin());
    }

    /**
     * Shrink and regrow the arm's voxels that lie below the body's spill
     * level, on the body's splash timing.
     */
    private static void applyImpact(Arm arm, Swarm body, float time) {
        float u = time - body.impactTime();
        Swarm s = arm.swarm;
        for (int k = 0; k < s.size; k++) {
            // Maps the arm height onto the body's 0.37 to 0.75 span. Example: height 0.5 gives
            // 0.56.
            float inBody = HAND_IN_BODY + arm.body.height(k) * (SHOULDER_IN_BODY - HAND_IN_BODY);
            // The spill threshold is jittered per voxel by up to ±0.075 using r3.
            if (inBody >= body.spillLevel() + (s.r3[k] - 0.5f) * 0.15f) continue;
            float back = body.splashReturnDelay(s.r2[k], s.r3[k]) + 0.35f;
            // Shrink over 0.08 s, then grow back over 0.3 s once the return delay has passed.
            float t = u < back ? 1f - u / 0.08f : (u - back) / 0.3f;
            t = Math.max(0f, Math.min(1f, t));
            // Smoothstep 3t² - 2t³, which keeps t = 0 and t = 1 fixed and eases between them.
            s.scale[k] *= t * t * (3f - 2f * t);
        }
    }

    /**
     * Hide the arm as the body flies off, hand first, and regrow it from the
     * hand after the flight ends.
     */
    private static void applyTransfer(Arm arm, Swarm body, float time) {
        boolean leaving = body.flying();
        float sinceEnd = time - body.flightEndTime();
        // Regrowth finishes by sinceEnd = 0.2 + 0.4 = 0.6 for every voxel, so past that point
        // every factor would be 1.
        if (!leaving && sinceEnd > 0.6f) return; // settled: no correction
        Swarm s = arm.swarm;
        for (int k = 0; k < s.size; k++) {
            float fromHand = arm.body.height(k);
            float t;
            if (leaving) {
                // Departure time follows the arm height scaled to the arm's share of the body,
                // plus up to 0.06 s of jitter. Each voxel shrinks over 0.08 s.
                float leaveAt = body.flightStartTime() + Flight.departDelay(fromHand * ARM_SHARE_OF_BODY)
                        + 0.06f * s.r0[k];
                t = 1f - (time - leaveAt) / 0.08f;
            } else {
                // A voxel at height 1 starts regrowing as soon as the flight ends; one at height 0
                // waits 0.2 s. Each takes 0.4 s.
                t = (sinceEnd - (1f - fromHand) * 0.2f) / 0.4f;
            }
            t = Math.max(0f, Math.min(1f, t));
            s.scale[k] *= t * t * (3f - 2f * t);
        }
    }

    public static void clear() {
        ARMS.clear();
    }

    public static int lastVoxelCount() {
        // Reports the larger of the two sides, or 0 when no arm swarm exists.
        return ARMS.values().stream().mapToInt(arm -> arm.swarm == null ? 0 : arm.swarm.size).max().orElse(0);
    }

    private static Swarm.Motion motion(Arm arm, PlayerForm form, AbstractClientPlayer player) {
        long now = Util.getNanos();
        // The first frame gets dt 0, and later frames are capped at 0.05 s.
        float dt = arm.lastNanos == 0L ? 0f : Math.min(MAX_FRAME_DT, (now - arm.lastNanos) / 1_000_000_000f);
        arm.lastNanos = now;
        if (Minecraft.getInstance().isPaused()) dt = 0f;
        Swarm.Motion m = arm.motion;
        m.dt = dt;
        m.time = Forms.clock();
        m.phase = form.phase();
        m.phaseTime = form.phaseTime();
        m.moveZ = 0f;
        m.moveY = 0f;
        m.moveX = 0f;
        m.velZ = 0f;
        m.velY = 0f;
        m.velX = 0f;
        // Every frame is marked as teleported with zero move and velocity.
        m.teleported = true;
        m.wake = 0f;
        m.airborne = !player.onGround() && !player.isInWater() && !player.getAbilities().flying;
        m.looseness = 0.25f;
        float visibility = form.armVisibility();
        // Smoothstep of visibility. Example: 0.5 gives 0.5 and 0.25 gives about 0.156.
        m.scale = visibility * visibility * (3f - 2f * visibility);
        // A partly visible arm is looser.
        if (visibility < 1f) m.looseness = Math.max(m.looseness, 1f - visibility);
        return m;
    }
}
