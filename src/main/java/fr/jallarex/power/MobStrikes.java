package fr.jallarex.power;

import fr.jallarex.network.MobForm;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Attacks that are not projectiles: blasts, rays, fangs, the roar and the ram. The projectile shots
 * live in {@link MobShots}.
 */
final class MobStrikes {

    /**
     * Charge lengths are in ticks; each timed strike lands on the tick its age reaches the length
     * minus one, so the blast falls at age 29.
     */
    static final int CREEPER_FUSE = 30;
    static final int SONIC_CHARGE = 34;
    private static final double SONIC_RANGE = 20.0;
    private static final double SONIC_WIDTH = 1.0;
    /**
     * Sixteen fangs spaced 1.25 apart reach from 1.25 to 20 blocks out.
     */
    private static final int FANGS = 16;
    static final int BEAM_CHARGE = 40;
    private static final double ROAR_RADIUS = 4.0;
    /**
     * The ram ends at age 14 if nobody has been hit.
     */
    static final int RAM_TICKS = 14;

    private MobStrikes() {}

    /** Strikes with whatever blow the action makes; {@code false} when it needs a target and there is none. */
    static boolean strike(MobAction action, ServerPlayer player, ServerLevel level, MobForm form, @Nullable Entity target) {
        switch (action) {
            case EXPLODE -> {
                MobActions.sound(level, player.position(), SoundEvents.CREEPER_PRIMED, 1.0F, 0.5F);
                // A charged creeper doubles the blast.
                float power = charged(form, level) ? 6.0F : 3.0F;
                // The blast is centred where the player stands when it goes off, not where the
                // fuse started.
                MobActions.start(player, form, (p, l, age) -> {
                    if (age < CREEPER_FUSE - 1) {
                        return false;
                    }
                    // Breaks blocks like the creeper's own explosion.
                    l.explode(p, p.getX(), p.getY(), p.getZ(), power, Level.ExplosionInteraction.MOB);
                    return true;
                });
                return true;
            }
            case SONIC_BOOM -> {
                MobActions.sound(level, player.position(), SoundEvents.WARDEN_SONIC_CHARGE, 3.0F, 1.0F);
                MobActions.start(player, form, (p, l, age) -> {
                    if (age < SONIC_CHARGE - 1) {
                        return false;
                    }
                    sonicBoom(p, l);
                    return true;
                });
                return true;
            }
            case FANGS -> {
                fangs(player, level);
                MobActions.sound(level, player, SoundEvents.EVOKER_CAST_SPELL);
                return true;
            }
            case BEAM -> {
                if (!(target instanceof LivingEntity victim)) {
                    return false;
                }
                // The elder strikes harder and curses nearby players.
                boolean elder = MobAction.mobId(form).equals("elder_guardian");
                MobActions.sound(level, player, SoundEvents.GUARDIAN_ATTACK);
                // The victim is captured now; each tick the beam rechecks it and may end early.
                MobActions.start(player, form, (p, l, age) -> beam(p, l, victim, elder, age));
                return true;
            }
            case ROAR -> {
                // Nobody is fired at; the blow falls around the player.
                roar(player, level);
                return true;
            }
            case RAM -> {
                MobActions.sound(level, player, SoundEvents.GOAT_PREPARE_RAM);
                // One set per ram, shared by every tick of it, so no entity is struck twice within
                // one ram.
                Set<Entity> hit = new HashSet<>();
                // Ends on the first hit or at age 14, whichever comes first.
                MobActions.start(player, form, (p, l, age) -> ram(p, l, hit) || age >= RAM_TICKS);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Reads the charged state off a sample creeper loaded with the form's synced data; an empty
     * data list leaves the sample as it is, and forms that are not creepers are never charged.
     */
    private static boolean charged(MobForm form, ServerLevel level) {
        Entity sample = MobTraits.sample(form.type(), level);
        if (!(sample instanceof Creeper creeper)) {
            return false;
        }
        try {
            if (!form.data().isEmpty()) {
                creeper.getEntityData().assignValues(form.data());
            }
        } catch (RuntimeException ignored) {
            return false; // data that does not fit counts as unpowered
        }
        return creeper.isPowered();
    }

    /** A ray of particles along the look direction, hitting everything it passes through. */
    private static void sonicBoom(ServerPlayer player, ServerLevel level) {
        Vec3 from = player.getEyePosition();
        Vec3 dir = player.getLookAngle();
        Vec3 to = from.add(dir.scale(SONIC_RANGE));
        // One particle per block along the ray, from 1 to 20 blocks out.
        for (int i = 1; i <= SONIC_RANGE; i++) {
            Vec3 at = from.add(dir.scale(i));
            level.sendParticles(ParticleTypes.SONIC_BOOM, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        // The inflated box is only a coarse filter; the hit test clips the ray against each body
        // grown by 1 block, which the 2-block margin always contains.
        List<LivingEntity> struck = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(2.0),
                e -> e != player && e.isAlive()
                        && e.getBoundingBox().inflate(SONIC_WIDTH).clip(from, to).isPresent());
        for (LivingEntity victim : struck) {
            victim.hurt(level.damageSources().sonicBoom(player), 10.0F);
            // Thrown along the ray, less for those that knockbackTaken knockback.
            double knockbackTaken = 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            // Horizontal push is 2.5 times the look, vertical only 0.5, so a level shot barely
            // lifts.
            MobActions.shove(victim, dir.x * 2.5 * knockbackTaken, dir.y * 0.5 * knockbackTaken, dir.z * 2.5 * knockbackTaken);
        }
        MobActions.sound(level, player.position(), SoundEvents.WARDEN_SONIC_BOOM, 3.0F, 1.0F);
    }

    /** A line of snapping jaws walking out in the direction they looked. */
    private static void fangs(ServerPlayer player, ServerLevel level) {
        Vec3 look = player.getLookAngle();
        // Radians; the same angle places each fang and turns it.
        float yaw = (float) Mth.atan2(look.z, look.x);
        // Ground is sought from one block above the feet to three below.
        double minY = player.getY() - 3.0;
        double maxY = player.getY() + 1.0;
        // Each fang is delayed by its index, the farthest snapping last.
        for (int i = 0; i < FANGS; i++) {
            double reach = 1.25 * (i + 1);
            double x = player.getX() + Mth.cos(yaw) * reach;
            double z = player.getZ() + Mth.sin(yaw) * reach;
            BlockPos pos = BlockPos.containing(x, maxY, z);
            BlockPos below = pos.below();
            boolean grounded = false;
            // Walks down until the block underneath has a sturdy top. With the player at y 64 the
            // floors tried run from 64 down to 59, so a fang stands somewhere from 65 to 60.
            while (true) {
                if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    grounded = true;
                    break;
                }
                pos = below;
                below = below.below();
                if (pos.getY() < Mth.floor(minY) - 1) {
                    break;
                }
            }
            // No solid ground within reach: no fang here.
            if (!grounded) {
                continue;
            }
            // Fangs sit on top of a partial block such as a slab.
            double top = 0.0;
            // A slab lifts its fang by 0.5, the top of its collision shape.
            if (!level.isEmptyBlock(pos)) {
                BlockState state = level.getBlockState(pos);
                VoxelShape shape = state.getCollisionShape(level, pos);
                if (!shape.isEmpty()) {
                    top = shape.max(Direction.Axis.Y);
                }
            }
            level.addFreshEntity(new EvokerFangs(level, x, pos.getY() + top, z, yaw, i, player));
        }
    }

    /**
     * A beam to one target: it must stay alive, in sight and in reach for the whole charge, and hits
     * harder for the elder. Returns true when the beam ends, either fired or with the target lost.
     */
    private static boolean beam(ServerPlayer player, ServerLevel level, LivingEntity target, boolean elder, int age) {
        // Four blocks of slack beyond the action's range before the target counts as lost; a
        // target in another level also ends the beam.
        if (!target.isAlive() || target.level() != level
                || target.distanceTo(player) > MobAction.BEAM.range + 4.0
                || !player.hasLineOfSight(target)) {
            return true;
        }
        // A glowing line from the eyes to the target, redrawn each tick it holds.
        Vec3 from = player.getEyePosition();
        Vec3 to = target.getBoundingBox().getCenter();
        Vec3 step = to.subtract(from);
        // Two points per block, at least two: a target 5 blocks off gives 10 points and draws 9
        // particles, leaving out both ends.
        int points = Math.max(2, (int) (step.length() * 2.0));
        for (int i = 1; i < points; i++) {
            Vec3 at = from.add(step.scale((double) i / points));
            level.sendParticles(ParticleTypes.GLOW, at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        // The line is drawn on the firing tick too; damage lands at age 39.
        if (age < BEAM_CHARGE - 1) {
            return false;
        }
        target.hurt(level.damageSources().indirectMagic(player, player), elder ? 8.0F : 6.0F);
        if (elder) {
            // The elder does not stop at the target: it curses every other player within 16 blocks.
            for (ServerPlayer other : level.getEntitiesOfClass(ServerPlayer.class,
                    player.getBoundingBox().inflate(16.0), p -> p != player)) {
                // 20 * 300 ticks is five minutes; amplifier 2 is Mining Fatigue III.
                other.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 20 * 300, 2));
                level.playSound(null, other.getX(), other.getY(), other.getZ(),
                        SoundEvents.ELDER_GUARDIAN_CURSE, SoundSource.HOSTILE, 1.0F, 1.0F);
            }
        }
        return true;
    }

    /** The ravager's roar: a close blow in every direction, shoving whoever it catches. */
    private static void roar(ServerPlayer player, ServerLevel level) {
        MobActions.sound(level, player.position(), SoundEvents.RAVAGER_ROAR, 1.0F, 1.0F);
        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(ROAR_RADIUS),
                e -> e != player && e.isAlive() && e.distanceTo(player) <= ROAR_RADIUS)) {
            victim.hurt(level.damageSources().playerAttack(player), 6.0F);
            double dx = victim.getX() - player.getX();
            double dz = victim.getZ() - player.getZ();
            // d is the squared distance, so the push works out to 4 / distance and grows as the
            // victim is closer: 2 blocks away gives 2, 1 block gives 4. The 0.001 floor keeps the
            // division finite when both stand on the same spot.
            double d = Math.max(dx * dx + dz * dz, 0.001);
            MobActions.shove(victim, dx / d * 4.0, 0.2, dz / d * 4.0);
        }
        Vec3 at = player.position();
        double width = player.getBbWidth();
        double height = player.getBbHeight();
        // 40 puffs spread over the player's width and half height, centred mid-body.
        level.sendParticles(ParticleTypes.POOF, at.x, at.y + height / 2, at.z, 40,
                width, height / 2, width, 0.1);
    }

    /**
     * One tick of the ram: the first living entity touched that was not hit yet is struck and thrown
     * along the horizontal look direction. Returns true once someone is hit.
     */
    private static boolean ram(ServerPlayer player, ServerLevel level, Set<Entity> hit) {
        Vec3 look = player.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves no horizontal heading, so the victim is only lifted.
        dir = dir.lengthSqr() > 1.0e-6 ? dir.normalize() : Vec3.ZERO;

        for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(0.4),
                e -> e != player && e.isAlive() && !hit.contains(e))) {
            hit.add(victim);
            victim.hurt(level.damageSources().playerAttack(player), 2.0F);
            double knockbackTaken = 1.0 - victim.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
            MobActions.shove(victim, dir.x * 1.6 * knockbackTaken, 0.35 * knockbackTaken, dir.z * 1.6 * knockbackTaken);
            MobActions.sound(level, victim.position(), SoundEvents.GOAT_RAM_IMPACT, 1.0F, 1.0F);
            // Only one victim per tick; returning true ends the ram.
            return true;
        }
        return false;
    }

}
