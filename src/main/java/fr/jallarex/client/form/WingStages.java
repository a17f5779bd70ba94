package fr.jallarex.client.form;

import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.client.swarm.WingPose;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The form's wings. They show while the body wears a glider in a standing or gliding
 * pose, and settle into a pose that follows the body from ground to air to glide to dive.
 *
 * <p>A take-off fires one beat, rocket boosts and ascension beats fire beats with a wave
 * running along the wing, and an approaching landing flares the wings wide
 * ({@link WingPose#flare}).
 */
public final class WingStages {
    /** Height of the shoulder pivot above the feet, in blocks. */
    private static final float SHOULDER_HEIGHT = 1.25f;
    /** Distance of the mount behind the body, in blocks. */
    private static final float BACK_DEPTH = 0.13f;

    /** Delivered to the renderer while any wings are showing. */
    private final WingPose pose = new WingPose();

    private float blend;
    private float spread = 0.06f;    // spread, eased toward the state's goal

    private float airWeight;   // smoothed ground→air crossfade
    private float glideWeight; // smoothed air→glide crossfade

    private float bank;
    private float fingers;

    private float tuck;
    private float flare;
    /** The previous frame's view yaw, for the turn rate ({@code NaN} = none yet). */
    private float lastYaw = Float.NaN;
    private float flareHold;
    /** Seconds since the last beat began; idle until a beat fires. */
    private float beatAge = Float.MAX_VALUE;
    private float beatStrength;
    private boolean beatWave;

    private boolean wasGliding;
    private int lastRocket = -1;

    public void update(AbstractClientPlayer player, boolean swarmOn, boolean bodyFree, float partialTick, float dt,
                       float time, float velX, float velZ, AscensionStages ascension) {
        boolean want = swarmOn && bodyFree && wearsElytra(player) && poseAllows(player);
        // Fades in over 1.3 s and out over 0.35 s, then is capped by the ascension's allowance.
        blend = want ? Math.min(1.0f, blend + dt / 1.3f)
                     : Math.max(0.0f, blend - dt / 0.35f);
        blend = Math.min(blend, ascension.wingAllowance());

        boolean gliding = player.isFallFlying();
        boolean tookOff = gliding && !wasGliding;
        boolean landed = wasGliding && !gliding;
        wasGliding = gliding;

        float yaw = player.getViewYRot(partialTick);
        // Turn rate in degrees per second. Wrapping makes a step from 179 to -179 count as 2°, not
        // -358°. The first frame and a zero dt give 0.
        float turn = Float.isNaN(lastYaw) || dt <= 0.0f ? 0.0f : Mth.wrapDegrees(yaw - lastYaw) / dt;
        lastYaw = yaw;

        // While hidden, the pose and any pending beat are reset. The air and glide weights and
        // lastYaw keep updating.
        if (blend <= 0.0f) {
            spread = 0.06f; flareHold = 0.0f; flare = 0.0f; tuck = 0.0f;
            fingers = 0.0f; bank = 0.0f; beatAge = Float.MAX_VALUE;
            return;
        }
        backFrame(player, partialTick, velX, velZ);

        // The spread follows the body's state: folded on the ground, half open in the air,
        // fully open while gliding.
        boolean airborne = !gliding && !player.onGround() && !player.isPassenger();
        // Frame-rate independent easing. At dt 0.05 it closes about 16% of the gap.
        float ease = 1.0f - (float)Math.exp(-dt * 3.5f);
        airWeight += ((airborne ? 1.0f : 0.0f) - airWeight) * ease;
        glideWeight += ((gliding ? 1.0f : 0.0f) - glideWeight) * ease;
        float goal = gliding ? 1.0f : (airborne ? 0.45f : 0.06f);
        // An ascension-held spread replaces the state's goal and is eased more slowly.
        float held = ascension.wingSpread();
        if (held >= 0) goal = held;
        // A held spread eases at half the rate.
        spread += (goal - spread) * (held >= 0 ? 1.0f - (float)Math.exp(-dt * 3.5f * 0.5f) : ease);

        if (tookOff) beat(1.15f, false);
        if (gliding && rocketBoost(player)) beat(1.0f, true);
        if (ascension.beatNow(dt)) beat(1.15f, true);
        // While idle, adding dt leaves MAX_VALUE unchanged, so the progress stays far above 1.
        beatAge += dt;
        float beatProgress = beatAge / 0.6f;
        // A beat lasts 0.6 s. Its weight stays at 1 until progress 0.6 (0.36 s), then falls
        // smoothly to 0 at 1.0.
        float beatWeight = beatProgress < 1.0f ? 1.0f - smooth(Mth.clamp((beatProgress - 0.6f) / 0.4f, 0.0f, 1.0f)) : 0.0f;

        // Flare when ground lies ahead of a glider, or on landing out of the water.
        if ((gliding && groundAhead(player)) || (landed && !player.isInWater())) flareHold = 0.3f;
        // The flare is held for 0.3 s after its last trigger. It opens within 0.12 s and closes
        // over 0.5 s.
        flareHold = Math.max(0.0f, flareHold - dt);
        flare = flareHold > 0.0f ? Math.min(1.0f, flare + dt / 0.12f)
                                 : Math.max(0.0f, flare - dt / 0.5f);

        float pitch = player.getViewXRot(partialTick);
        float poseEase = 1.0f - (float)Math.exp(-dt * 6.0f);
        // Climbing while gliding spreads the fingers; so does the flare.
        float climb = glideWeight * Mth.clamp((-pitch - 5.0f) / 30.0f, 0.0f, 1.0f);
        fingers += (Math.max(climb, flare * 0.8f) - fingers) * poseEase;
        // The bank leans into the view's turn rate, while gliding or airborne.
        float bankGoal = Mth.clamp(turn / 140.0f, -1.0f, 1.0f) * 0.45f * Math.max(glideWeight, 0.5f * airWeight);
        bank += (bankGoal - bank) * poseEase;
        // The tuck starts at 25° down and is full at 60° down, only as far as the glide weight
        // allows.
        float dive = glideWeight * Mth.clamp((pitch - 25.0f) / 35.0f, 0.0f, 1.0f);
        tuck += (dive - tuck) * poseEase;

        float rest = 1.0f - Math.max(airWeight, glideWeight);
        float calm = 1.0f - beatWeight; // the beat owns the span
        pose.spread = Math.max(spread, Math.max(beatWeight, flare));
        // Each idle flap is weighted by its state: rest, air or glide.
        pose.flap = calm * (rest * 0.035f * Mth.sin(time * 1.2f)
                + airWeight * 0.32f * Mth.sin(time * 6.5f)
                + glideWeight * 0.07f * Mth.sin(time * 1.5f))
                + beatStroke(beatProgress) * beatStrength;
        pose.bank = bank * calm * (1.0f - flare);
        pose.fingers = fingers;
        pose.tuck = tuck * calm * (1.0f - flare);
        pose.flare = flare;
        pose.gliding = glideWeight;

        // A wave front travels along the wing shortly after a beat that carries one.
        float waveAge = beatAge - 0.132f;
        // The wave window opens 0.132 s after the beat and lasts 0.64 s. Over it the front runs
        // from -0.15 to about 1.93.
        if (beatWave && waveAge >= 0 && waveAge < 0.64000005f) {
            pose.waveFront = waveAge / 0.4f * 1.3f - 0.15f;
            // The wave is full until the front reaches 0.4 and gone from 1.4 on.
            pose.wave = 1.0f * Mth.clamp(1.4f - pose.waveFront, 0.0f, 1.0f);
        } else {
            pose.wave = 0.0f;
        }
    }

    private void beat(float strength, boolean wave) {
        beatAge = 0.0f;
        beatStrength = strength;
        beatWave = wave;
    }

    /**
     * The beat's stroke over its progress 0..1: a rise, a hard downstroke, and a
     * return to rest.
     */
    private static float beatStroke(float p) {
        // Peaks at 0.55 when p is 0.22, bottoms at -1 when p is 0.5, and returns to 0 at 1.
        if (p >= 1.0f || p < 0.0f) return 0.0f;
        if (p < 0.22f) return 0.55f * smooth(p / 0.22f);
        if (p < 0.5f) return Mth.lerp(smooth((p - 0.22f) / 0.28f), 0.55f, -1.0f);
        return Mth.lerp(smooth((p - 0.5f) / 0.5f), -1.0f, 0.0f);
    }

    /** True when a new, young firework rocket is close to the player. */
    private boolean rocketBoost(AbstractClientPlayer player) {
        boolean boosted = false;
        for (FireworkRocketEntity rocket : player.level().getEntitiesOfClass(FireworkRocketEntity.class,
                player.getBoundingBox().inflate(2.0))) {
            // Ids above the last one seen count once. Only rockets at most 4 ticks old and within
            // 2 blocks (squared distance 4) count.
            if (rocket.getId() > lastRocket && rocket.tickCount <= 4
                    && !(rocket.distanceToSqr(player) > 4.0)) {
                lastRocket = rocket.getId();
                boosted = true;
            }
        }
        return boosted;
    }

    /** Solid ground where a few ticks of the body's own motion will put it — flare trigger. */
    private static boolean groundAhead(AbstractClientPlayer player) {
        // Motion over the last tick.
        double mx = player.getX() - player.xo;
        double my = player.getY() - player.yo;
        double mz = player.getZ() - player.zo;
        if (my > -0.02) return false; // not sinking: nothing to flare
        // Probes 4 and 8 ticks ahead.
        for (float ticks = 4.0f; ticks <= 8.0f; ticks += 4.0f) {
            AABB ahead = player.getBoundingBox().move(mx * ticks, my * ticks, mz * ticks);
            if (!player.level().noCollision(player, ahead)) return true;
        }
        return false;
    }

    private static float smooth(float t) { return t * t * (3.0f - 2.0f * t); }

    public void fill(Swarm.Motion m) {
        m.wings = blend;
        // The pose is shared only while the wings show. The same instance is rewritten every
        // frame.
        m.wingPose = blend > 0.0f ? pose : null;
    }

    /** Whether the chest item is a glider. */
    static boolean wearsElytra(AbstractClientPlayer player) {
        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        return chest.has(DataComponents.GLIDER);
    }

    private static boolean poseAllows(AbstractClientPlayer player) {
        Pose p = player.getPose();
        return (p == Pose.STANDING || p == Pose.FALL_FLYING)
                && !player.isInWater() && !player.isSleeping() && !player.isSpectator() && !player.isInvisible();
    }

    private void backFrame(AbstractClientPlayer player, float partialTick, float velX, float velZ) {
        float yaw = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot) * Mth.DEG_TO_RAD;
        float sin = Mth.sin(yaw), cos = Mth.cos(yaw);
        // yaw 0 faces +Z: forward = (−sin,0,cos), right = (−cos,0,−sin).
        float fx = -sin, fy = 0, fz = cos;  // forward
        float rx = -cos, ry = 0, rz = -sin; // right
        float ux = 0, uy = 1, uz = 0;       // up

        if (player.isFallFlying() && !player.isAutoSpinAttack()) {
            float ticks = player.getFallFlyingTicks() + partialTick;
            // Quadratic ramp that is full after 10 ticks. At 5 ticks it is 0.25.
            float ramp = Mth.clamp(ticks * ticks / 100.0f, 0.0f, 1.0f);
            // Tilt the frame forward with the glide, ramping in after take-off.
            float tilt = ramp * (90.0f + player.getViewXRot(partialTick)) * Mth.DEG_TO_RAD;
            float tc = Mth.cos(tilt), ts = Mth.sin(tilt);
            // Rotates up and forward about the right axis by the tilt.
            float nux = ux * tc + fx * ts, nuy = uy * tc + fy * ts, nuz = uz * tc + fz * ts;
            float nfx = fx * tc - ux * ts, nfy = fy * tc - uy * ts, nfz = fz * tc - uz * ts;
            ux = nux; uy = nuy; uz = nuz; fx = nfx; fy = nfy; fz = nfz;

            // Roll by the horizontal angle between the movement and the look direction.
            Vec3 look = player.getViewVector(partialTick);
            double moveFlat = velX * velX + velZ * velZ;
            double lookFlat = look.x * look.x + look.z * look.z;
            // Skips the roll when either flat vector has zero length, which would divide by zero.
            if (moveFlat > 0.0 && lookFlat > 0.0) {
                // The clamp keeps rounding from taking acos outside [-1, 1].
                double dot = Mth.clamp((velX * look.x + velZ * look.z) / Math.sqrt(moveFlat * lookFlat), -1.0, 1.0);
                double cross = velX * look.z - velZ * look.x;
                // The angle between movement and look, signed by their cross product.
                float roll = (float)(Math.signum(cross) * Math.acos(dot));
                float rc = Mth.cos(roll), rs = Mth.sin(roll);
                float bx = -fx, by = -fy, bz = -fz;
                float nrx = rx * rc - bx * rs, nry = ry * rc - by * rs, nrz = rz * rc - bz * rs;
                float nbx = rx * rs + bx * rc, nby = ry * rs + by * rc, nbz = rz * rs + bz * rc;
                rx = nrx; ry = nry; rz = nrz; fx = -nbx; fy = -nby; fz = -nbz;
            }
        }

        pose.rightX = rx; pose.rightY = ry; pose.rightZ = rz;
        pose.upX = ux; pose.upY = uy; pose.upZ = uz;
        pose.backX = -fx; pose.backY = -fy; pose.backZ = -fz;
        // The wing root sits at shoulder height along up and BACK_DEPTH behind along forward.
        pose.rootX = ux * SHOULDER_HEIGHT - fx * BACK_DEPTH;
        pose.rootY = uy * SHOULDER_HEIGHT - fy * BACK_DEPTH;
        pose.rootZ = uz * SHOULDER_HEIGHT - fz * BACK_DEPTH;
    }
}
