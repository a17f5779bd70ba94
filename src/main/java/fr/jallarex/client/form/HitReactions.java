package fr.jallarex.client.form;

import fr.jallarex.client.swarm.BodyFrame;
import fr.jallarex.client.swarm.Swarm;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Turns damage received by a {@link PlayerForm} into swarm reactions: blasts,
 * blows and blade slashes.
 */
final class HitReactions {
    private final RandomSource random = RandomSource.create();

    /** Time of the most recent blast; {@code -100} when none. */
    private float blastTime = -100f;
    private float blastTorn;
    private float blastStrength;
    /** Time of the last explosion damage that came without a position. */
    private float unplacedBlast = -100f;

    /** How long an unplaced explosion waits for its position (seconds of clock). */
    private static final float UNPLACED_WAIT = 0.5f;

    /** Reacts to damage at {@code victim}: explosions blast the swarm (or wait for
     *  their position), falls are ignored, blades held by a living attacker slash,
     *  other melee and projectile hits blow the swarm away from their origin. */
    void react(AbstractClientPlayer victim, DamageSource source, Swarm swarm, BodyFrame body,
               PartingSense parting, double ax, double ay, double az, float clock) {
        Vec3 from = source.getSourcePosition();
        Entity direct = source.getDirectEntity();
        if (source.is(DamageTypeTags.IS_EXPLOSION)) {
            if (from != null) blast(victim, swarm, body, from, ax, ay, az, clock);
            else unplacedBlast = clock;
            return;
        }
        if (source.is(DamageTypeTags.IS_FALL)) return;
        // The direct and causing entity are the same living attacker, so this is melee.
        // Self-inflicted hits and projectiles fall through.
        if (direct instanceof LivingEntity attacker && source.getEntity() == attacker && attacker != victim) {
            if (isBlade(attacker.getMainHandItem())) parting.slash(victim, attacker, clock);
            else blow(victim, swarm, attacker.getEyePosition(), null,
                    1.0f * (0.85f + 0.3f * random.nextFloat()), ax, ay, az, clock);
            return;
        }
        if (from == null) return;
        // The flight direction is used only when the projectile moves (squared speed above 1e-4).
        // Otherwise the blow aims from its origin.
        Vec3 flight = direct != null ? direct.getDeltaMovement() : Vec3.ZERO;
        blow(victim, swarm, from, flight.lengthSqr() > 1.0e-4 ? flight.normalize() : null,
                0.8f * (0.85f + 0.3f * random.nextFloat()), ax, ay, az, clock);
    }

    private static boolean isBlade(ItemStack stack) {
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES);
    }

    private void blow(AbstractClientPlayer victim, Swarm swarm, Vec3 from, @Nullable Vec3 dir,
                      float strength, double ax, double ay, double az, float clock) {
        float height = victim.getBbHeight();
        float half = victim.getBbWidth() * 0.5f;
        // The hit height is held between 15% and 90% of the box height.
        float y = Mth.clamp((float) (from.y - ay), height * 0.15f, height * 0.9f);
        double fx = from.x - ax;
        double fz = from.z - az;
        // With a flight direction, the hit side faces back along the projectile's path.
        if (dir != null) {
            fx = -dir.x;
            fz = -dir.z;
        }
        double horizontal = Math.sqrt(fx * fx + fz * fz);
        float sx = horizontal > 1.0e-4 ? (float) (fx / horizontal) : 0f;
        // A source straight above or below gives no horizontal heading, so the hit side falls back
        // to +z.
        float sz = horizontal > 1.0e-4 ? (float) (fz / horizontal) : 1f;
        float px = sx * half;
        float pz = sz * half;
        float dx, dy, dz;
        if (dir != null) {
            dx = (float) dir.x;
            dy = (float) dir.y;
            dz = (float) dir.z;
        } else {
            double ix = px - (from.x - ax);
            double iy = y - (from.y - ay);
            double iz = pz - (from.z - az);
            // The 1e-6 keeps the division finite when the source sits on the hit point.
            double length = Math.sqrt(ix * ix + iy * iy + iz * iz) + 1.0e-6;
            dx = (float) (ix / length);
            dy = (float) (iy / length);
            dz = (float) (iz / length);
        }
        swarm.onBlow(clock, px, y, pz, dx, dy, dz, strength);
    }

    /** Applies an explosion at {@code at} if explosion damage without a position
     *  arrived within {@link #UNPLACED_WAIT}. */
    void explosionAt(AbstractClientPlayer victim, Swarm swarm, BodyFrame body,
                     Vec3 at, double ax, double ay, double az, float clock) {
        // Positions arriving more than 0.5 s after the damage, or with none pending, are ignored.
        if (clock - unplacedBlast > UNPLACED_WAIT) return;
        // Reset so one positionless explosion is applied at most once.
        unplacedBlast = -100f;
        blast(victim, swarm, body, at, ax, ay, az, clock);
    }

    /** The torn share of the last blast. */
    float lastTorn() {
        return blastTorn;
    }

    /** A blast at {@code source}, applied directly. */
    void burst(AbstractClientPlayer victim, Swarm swarm, BodyFrame body,
               Vec3 source, double ax, double ay, double az, float clock) {
        blast(victim, swarm, body, source, ax, ay, az, clock);
    }

    private void blast(AbstractClientPlayer victim, Swarm swarm, BodyFrame body,
                       Vec3 at, double ax, double ay, double az, float clock) {
        float ex = (float) (at.x - ax);
        float ey = (float) (at.y - ay);
        float ez = (float) (at.z - az);
        float middle = victim.getBbHeight() * 0.5f;
        // Measured from the middle of the box height.
        float distance = (float) Math.sqrt(ex * ex + (ey - middle) * (ey - middle) + ez * ez);
        float radius = 7.0f;
        // Full strength within 1.2 blocks, 0.5 at 4.1, none from 7 on.
        float strength = Mth.clamp((radius - distance) / 5.8f, 0f, 1f);
        swarm.onBlast(body, clock, ex, ey, ez, strength);
        blastTime = clock;
        blastTorn = swarm.blastTornShare();
        blastStrength = strength;
    }

    /** Arm visibility after the last blast: fades out quickly, returns after a
     *  delay scaled by the blast strength, and shrinks only by the torn share.
     *  1 untouched, 0 fully gone. */
    float armVisibility(float clock) {
        float since = clock - blastTime;
        // No blast yet, or a blast that tore nothing, leaves the arms untouched.
        if (since < 0f || blastTorn <= 0f) return 1f;
        // Fades out over 0.08 s, then fades back in over 0.35 s starting at back.
        float out = smooth(Mth.clamp(since / 0.08f, 0f, 1f));
        // back runs from 1.965 s at strength 0 to 3.065 s at strength 1.
        float back = 2.75f
                * (0.6f + 0.4f * blastStrength)
                + 0.315f;
        out *= 1f - smooth(Mth.clamp((since - back) / 0.35f, 0f, 1f));
        // A torn share of about 0.71 or more hides the arms fully.
        return 1f - Math.min(1f, blastTorn * 1.4f) * out;
    }

    /**
     * Smoothstep on 0..1: 0, 0.5 and 1 map to themselves, with flat ends.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }
}
