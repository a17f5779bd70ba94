package fr.jallarex.client.form;

import static fr.jallarex.client.swarm.Swarm.Motion.*;

import fr.jallarex.client.swarm.Swarm;
import fr.jallarex.power.ProjectilePass;

import java.util.Arrays;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Gathers nearby projectiles and recent melee blades into a single list of parting paths and hands them to the swarm.
 */
final class PartingSense {
    /* Melee blades are kept in a ring of this many slots. */
    private static final int MAX_BLADES = 4;

    /** Packed paths, 12 floats each: projectiles first, blades after. */
    private final float[] paths = new float[8 * 18];
    /**
     * Twelve slots fit in 144 floats: at most 8 projectiles plus MAX_BLADES blades. Floats 8–10
     * hold the blade normal and 11 is 0 for a projectile, 1 for a blade.
     */
    private int count;
    /**
     * Projectile paths counted before blades are appended; blades() is the remainder.
     */
    private int projectiles;

    /** Melee blades: start times and packed start, direction and normal. */
    private final RandomSource random = RandomSource.create();
    private final float[] bladeStart = new float[MAX_BLADES];
    private final float[] blades = new float[MAX_BLADES * 9];
    private int nextBlade;

    PartingSense() {
        // Start times far in the past make every slot expired until slash fills it.
        Arrays.fill(bladeStart, -100.0F);
    }

    /**
     * Rebuilds the parting paths for this frame: projectiles first, when they pass through the player, then live melee blades.
     */
    void update(AbstractClientPlayer player, float partialTick, double anchorX, double anchorY, double anchorZ, float time, boolean enabled) {
        // Cleared before the enabled check, so a disabled frame hands over zero paths.
        count = 0;
        projectiles = 0;
        if (!enabled) return;

        if (ProjectilePass.passesThrough(player)) addProjectiles(player, partialTick, anchorX, anchorY, anchorZ);
        addBlades(time);
    }

    /* A straight rocket right next to the player is taken as a boost, not a projectile. */
    private static boolean boosting(Projectile projectile, AbstractClientPlayer player) {
        // Squared distance 4.0 means within two blocks.
        return projectile instanceof FireworkRocketEntity rocket && !rocket.isShotAtAngle() && rocket.distanceToSqr(player) < 4.0;
    }

    private void addProjectiles(AbstractClientPlayer player, float partialTick, double anchorX, double anchorY, double anchorZ) {
        for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class, player.getBoundingBox().inflate(10.0))) {
            // Stops at 8, leaving the last four slots for blades.
            if (count >= 8) break;
            if (projectile.isRemoved() || boosting(projectile, player)) continue;

            double mx = projectile.getX() - projectile.xo;
            double my = projectile.getY() - projectile.yo;
            double mz = projectile.getZ() - projectile.zo;
            double moved = Math.sqrt(mx * mx + my * my + mz * mz);

            if (moved < 0.05F) {
                /* A projectile that has not moved yet falls back to its velocity, but only on its first tick. */
                if (projectile.tickCount > 1) continue;
                Vec3 velocity = projectile.getDeltaMovement();
                mx = velocity.x; my = velocity.y; mz = velocity.z;
                moved = velocity.length();
                if (moved < 0.05F) continue;
            }

            /* Skip projectiles that barely move relative to the player. */
            double rx = mx - (player.getX() - player.xo);
            double ry = my - (player.getY() - player.yo);
            double rz = mz - (player.getZ() - player.zo);
            // Relative motion must exceed half the projectile's own per-tick move. An arrow at 2.0
            // chased by a player moving 1.5 the same way gives 0.5 < 1.0 and is skipped.
            double along = Math.max(0.05F, moved * 0.5);
            if (rx * rx + ry * ry + rz * rz < along * along) continue;

            Vec3 at = projectile.getPosition(partialTick);
            float width = projectile.getBbWidth();
            int o = count * PARTING_FLOATS;
            paths[o + PARTING_X] = (float) (at.x - anchorX);
            paths[o + PARTING_Y] = (float) (at.y + projectile.getBbHeight() * 0.5 - anchorY);
            paths[o + PARTING_Z] = (float) (at.z - anchorZ);
            // moved is at least 0.05 here, so the direction is a unit vector without dividing by
            // zero.
            paths[o + PARTING_DX] = (float) (mx / moved);
            paths[o + PARTING_DY] = (float) (my / moved);
            paths[o + PARTING_DZ] = (float) (mz / moved);
            // moved × 20 is blocks per second, and 0.1 of it is the length. Moving 3.0 per tick
            // gives 6.0; slow shots keep 0.45.
            paths[o + PARTING_LEAD] = Math.max(0.45F, (float) moved * 20.0F * 0.1F);
            // Width 1.0 doubles the radius to 0.48; anything up to 0.5 wide stays at 0.24.
            paths[o + PARTING_WIDTH] = 0.24F * Math.max(1.0F, width / 0.5F);
            paths[o + PARTING_KIND] = 0.0F;

            /* Keep only paths that come near the player's chest. */
            float reach = paths[o + PARTING_LEAD] + 2.5F;
            // The slot is only claimed by incrementing count. A rejected path is overwritten by
            // the next one.
            if (Mth.lengthSquared(paths[o + PARTING_X], paths[o + PARTING_Y] - 1.0F, paths[o + PARTING_Z]) < reach * reach) count++;
        }
        projectiles = count;
    }

    /* Each live blade becomes a path travelling along its swing. */
    private void addBlades(float time) {
        float duration = 0.42F;
        for (int i = 0; i < MAX_BLADES; i++) {
            float age = time - bladeStart[i];
            if (age < 0.0F || age > duration) continue;

            int b = i * 9;
            // No bounds check is needed: 8 projectiles plus 4 blades fill at most 12 slots.
            int o = count * PARTING_FLOATS;
            // At 7 per second a blade moves up to 2.94 over its 0.42 s life.
            float travelled = age * 7.0F;
            for (int a = 0; a < 3; a++) {
                paths[o + PARTING_X + a] = blades[b + a] + blades[b + 3 + a] * travelled;
                paths[o + PARTING_DX + a] = blades[b + 3 + a];
                paths[o + PARTING_NX + a] = blades[b + 6 + a];
            }
            paths[o + PARTING_LEAD] = 0.18F;
            paths[o + PARTING_WIDTH] = 0.16F;
            paths[o + PARTING_KIND] = 1.0F;
            count++;
        }
    }

    /** Records a melee blade swung by the attacker across the victim. */
    void slash(AbstractClientPlayer victim, LivingEntity attacker, float time) {
        double fx = victim.getX() - attacker.getX();
        double fz = victim.getZ() - attacker.getZ();
        double flat = Math.sqrt(fx * fx + fz * fz);
        // When attacker and victim share nearly the same spot, the attacker's look decides the
        // direction. The epsilon covers a straight up or down look.
        if (flat < 1.0E-3) {
            Vec3 look = attacker.getLookAngle();
            fx = look.x; fz = look.z;
            flat = Math.sqrt(fx * fx + fz * fz) + 1.0E-6;
        }
        float ax = (float) (fx / flat);
        float az = (float) (fz / flat);
        float side = attacker.getMainArm() == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        /* Sometimes swing from the off side. */
        if (random.nextFloat() < 0.3F) side = -side;
        // Horizontal perpendicular to the forward direction, to the attacker's arm side.
        float dx = az * side;
        float dy = 0.0F;
        float dz = -ax * side;
        float tilt = (random.nextFloat() * 2.0F - 1.0F) * 0.7F;
        float c = Mth.cos(tilt);
        float s = Mth.sin(tilt);
        // For a unit forward this equals side, so the tilt lifts the swing toward that side.
        float up = az * dx - ax * dz;
        dx *= c;
        dy = up * s;
        dz *= c;
        // Forward crossed with the swing direction, the normal of the blade plane.
        float nx = -az * dy;
        float ny = az * dx - ax * dz;
        float nz = ax * dy;
        float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz) + 1.0e-6F;
        float height = victim.getBbHeight();
        // Eye height minus 0.3, clamped to 35–80% of the victim's height, then jittered by ±10%.
        // For height 1.8 that is 0.63–1.44 ± 0.18.
        float y = Mth.clamp((float) (attacker.getEyeY() - victim.getY()) - 0.30F, 0.35F * height, 0.80F * height) + (random.nextFloat() - 0.5F) * 0.20F * height;

        int i = nextBlade;
        // The ring overwrites the oldest blade once four are recorded.
        nextBlade = (nextBlade + 1) % MAX_BLADES;
        int b = i * 9;
        // Starts 0.7 before the victim's centre line and travels along the swing across it.
        blades[b] = -dx * 0.7F;
        blades[b + 1] = y - dy * 0.7F;
        blades[b + 2] = -dz * 0.7F;
        blades[b + 3] = dx;
        blades[b + 4] = dy;
        blades[b + 5] = dz;
        blades[b + 6] = nx / nLen;
        blades[b + 7] = ny / nLen;
        blades[b + 8] = nz / nLen;
        bladeStart[i] = time;
    }

    /** Hands this update's paths to the motion. */
    void fill(Swarm.Motion m) {
        // The array itself is handed over; entries beyond count are left from earlier frames.
        m.partings = paths;
        m.partingCount = count;
    }

    int projectiles() { return projectiles; }

    int blades() { return count - projectiles; }
}
