package fr.jallarex.client.form;

import fr.jallarex.power.WallClimb;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HayBlock;
import net.minecraft.world.level.block.HoneyBlock;
import net.minecraft.world.level.block.SlimeBlock;

/**
 * Per-player fall detector: turns the tick-to-tick position change and the ground
 * flag into jump and landing edges, and into an impact intensity from falls and
 * glide wall crashes. Climbing suspends detection.
 */
final class GroundTracker {
    /** A one tick drop farther than this is treated as a teleport (blocks). */
    private static final float TELEPORT_DROP = 5.0f;
    /** Per-tick drop below which a glide does not accumulate fall height. */
    private static final float GLIDE_FALL_SPEED = 0.5f;
    /** The fall height a slow glide is reset to. */
    private static final float GLIDE_FALL_RESET = 1.0f;
    /** Crash damage per unit of horizontal speed lost. */
    private static final float WALL_DAMAGE_PER_SPEED = 10.0f;
    /** Damage subtracted from every speed loss before it counts as a crash. */
    private static final float WALL_DAMAGE_FREE = 3.0f;
    /** Number of recent glide speeds remembered. */
    private static final int SPEED_HISTORY = 4;
    /** Horizontal wall-probe reach along the glide heading (blocks). */
    private static final double WALL_PROBE = 0.2;

    private boolean wasOnGround = true;
    private int airTicks;
    private float fallSpeed;
    private float fallHeight;
    private boolean pendingJump;
    /**
     * -1 marks nothing pending, for landing and impact alike.
     */
    private float pendingLanding = -1.0f;
    private float pendingImpact = -1.0f;
    /** The last ticks' horizontal speeds, newest first; zeroed once a crash hits. */
    private final float[] glideSpeeds = new float[SPEED_HISTORY];
    private float glideDirX;
    private float glideDirZ;

    void tick(AbstractClientPlayer player) {
        // Climbing resets fall state and glide history.
        if (WallClimb.isClimbing(player)) {
            wasOnGround = true;
            airTicks = 0;
            fallSpeed = 0.0f;
            fallHeight = 0.0f;
            forgetGlide();
            return;
        }
        float crash = wallCrash(player);
        // The score maps to 0..1 over 20, so a score of 7 gives 0.35. The max keeps the strongest
        // value until takeImpact.
        if (crash > 0.0f) pendingImpact = Math.max(pendingImpact, Mth.clamp(crash / 20.0f, 0.0f, 1.0f));
        boolean grounded = player.onGround();
        // yo is last tick's Y, so drop is positive while falling.
        float drop = (float) (player.yo - player.getY());
        // Blocks per second at 20 ticks. A drop of 0.5 per tick gives -10.
        float upSpeed = -drop * 20.0f;
        if (grounded) {
            // Needs more than 3 airborne ticks, so short hops and step-downs give no landing.
            if (!wasOnGround && airTicks > 3) {
                // A peak downward speed of 7 blocks/s gives 0.5. Any qualifying landing gives at
                // least 0.15.
                pendingLanding = Mth.clamp(fallSpeed / 14.0f, 0.15f, 1.0f);
                pendingImpact = impactOf(player, fallHeight);
            }
            airTicks = 0;
            fallSpeed = 0.0f;
            fallHeight = 0.0f;
        } else {
            // Only on the first airborne tick, and only when rising faster than 1 block/s.
            if (wasOnGround && upSpeed > 1.0f) pendingJump = true;
            airTicks++;
            // Keeps the fastest downward speed of the whole airborne stretch.
            fallSpeed = Math.max(fallSpeed, -upSpeed);
            // Water, climbables, flight, riding and teleport-sized drops restart the fall height
            // from zero.
            if (player.isInWater() || player.onClimbable() || player.getAbilities().flying
                    || player.isPassenger() || drop > TELEPORT_DROP) {
                fallHeight = 0.0f;
            } else if (player.isFallFlying() && drop < GLIDE_FALL_SPEED) {
                // A slow glide pins the fall height rather than letting it accumulate.
                fallHeight = GLIDE_FALL_RESET;
            } else if (drop > 0.0f) {
                fallHeight += drop;
            }
        }
        wasOnGround = grounded;
    }

    /** Scores a glide wall crash: the horizontal speed dropped sharply from the
     *  fastest remembered speed AND a probe along the previous heading collides.
     *  The heading only updates on steps faster than 0.05. Returns the crash
     *  damage, or zero. */
    private float wallCrash(AbstractClientPlayer player) {
        if (!player.isFallFlying()) {
            forgetGlide();
            return 0.0f;
        }
        float dx = (float) (player.getX() - player.xo);
        float dz = (float) (player.getZ() - player.zo);
        float speed = Mth.sqrt(dx * dx + dz * dz);
        // A horizontal step this large is taken as a teleport, not a glide.
        if (speed > TELEPORT_DROP) {
            forgetGlide();
            return 0.0f;
        }
        // Computed before the shift, so the peak covers only the previous four ticks, not this
        // one.
        float topSpeed = 0.0f;
        for (float s : glideSpeeds) topSpeed = Math.max(topSpeed, s);
        System.arraycopy(glideSpeeds, 0, glideSpeeds, 1, glideSpeeds.length - 1);
        glideSpeeds[0] = speed;
        float lost = topSpeed - speed;
        // Top 1.0 and now 0.4 lose 0.6. That scores 0.6*10-3 = 3, an impact of 0.15.
        float score = lost * WALL_DAMAGE_PER_SPEED - WALL_DAMAGE_FREE;
        // Probed along the stored heading, before this step updates it.
        boolean crash = score > 0.0f && (glideDirX != 0.0f || glideDirZ != 0.0f)
                && !player.level().noCollision(player, player.getBoundingBox().move(
                glideDirX * WALL_PROBE, 0.0, glideDirZ * WALL_PROBE));
        // Steps of 0.05 or less keep the old heading, avoiding a noisy or near-zero division.
        if (speed > 0.05f) {
            glideDirX = dx / speed;
            glideDirZ = dz / speed;
        }
        if (!crash) return 0.0f;
        // Cleared so the same speed drop cannot score again on the next tick.
        Arrays.fill(glideSpeeds, 0.0f);
        return score;
    }

    private void forgetGlide() {
        Arrays.fill(glideSpeeds, 0.0f);
        glideDirX = glideDirZ = 0.0f;
    }

    /**
     * The take methods consume: each pending edge is returned once, then reset.
     */
    boolean takeJump() {
        boolean jump = pendingJump;
        pendingJump = false;
        return jump;
    }

    float takeLanding() {
        float landing = pendingLanding;
        pendingLanding = -1.0f;
        return landing;
    }

    float takeImpact() {
        float impact = pendingImpact;
        pendingImpact = -1.0f;
        return impact;
    }

    void clearPending() {
        pendingJump = false;
        pendingLanding = -1.0f;
        pendingImpact = -1.0f;
    }

    /** Fall damage factor of the block underfoot: slime cancels it unless the
     *  player suppresses the bounce, hay and honey reduce it to 20%, beds halve it. */
    private static float blockFactor(Block block, AbstractClientPlayer player) {
        // A player suppressing the bounce takes full damage even on slime.
        if (block instanceof SlimeBlock) return player.isSuppressingBounce() ? 1.0f : 0.0f;
        if ((block instanceof HayBlock) || (block instanceof HoneyBlock)) return 0.2f;
        if (block instanceof BedBlock) return 0.5f;
        return 1.0f;
    }

    /** How hard the fall lands, 0..1: the fall distance past the safe fall distance,
     *  times the fall damage multiplier and the block factor. Landing in water or
     *  damage below 1 means no impact (-1). */
    private static float impactOf(AbstractClientPlayer player, float fallDistance) {
        if (player.level().getFluidState(player.getOnPos()).is(FluidTags.WATER)) return -1.0f;
        float safe = (float) player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        float mult = (float) player.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER);
        // A 10 block fall with a safe distance of 3, multiplier 1, onto hay gives 7*0.2 = 1.4, an
        // impact of 0.07.
        float damage = (fallDistance - safe) * mult
                * blockFactor(player.level().getBlockState(player.getOnPos()).getBlock(), player);
        if (damage < 1.0f) return -1.0f;
        return Mth.clamp(damage / 20.0f, 0.0f, 1.0f);
    }
}
