// Stand-in for the host class net.minecraft.world.entity.projectile.Projectile: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Projectile extends Entity {
    @Nullable private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    // Thrown from the shooter's eyes, a little below.
    protected Projectile(EntityType<? extends Projectile> type, Level level, LivingEntity shooter) {
        this(type, level);
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
    }

    @Nullable public Entity getOwner() { return owner; }

    public void setOwner(@Nullable Entity owner) { this.owner = owner; }

    // Living entities other than its owner.
    protected boolean canHitEntity(Entity target) {
        // Stricter than the game, which also lets projectiles hit non-living targets such as
        // boats, and hit the owner once they have flown clear of it.
        return target instanceof LivingEntity && target.isAlive() && !target.isSpectator() && target != owner;
    }

    // What the path from -> to meets first: an entity it can hit (its box grown by 0.3), else a block, else a miss.
    protected HitResult hitAlong(Vec3 from, Vec3 to) {
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
        double nearest = Double.MAX_VALUE;
        for (Entity entity : level().getEntities(this, new AABB(from, end).inflate(1.0), this::canHitEntity)) {
            Vec3 at = entity.getBoundingBox().inflate(0.3).clip(from, end).orElse(null);
            if (at != null && at.distanceToSqr(from) < nearest) {
                nearest = at.distanceToSqr(from);
                hit = new EntityHitResult(entity, at);
            }
        }
        return hit;
    }

    // Velocity along the direction at the given speed, turned at random by up to about the inaccuracy in degrees.
    public void shoot(double x, double y, double z, float speed, float inaccuracy) {
        double spread = Math.toRadians(inaccuracy);
        Vec3 motion = new Vec3(x, y, z).normalize()
                .add(random.triangle(0.0, spread), random.triangle(0.0, spread), random.triangle(0.0, spread))
                .scale(speed);
        setDeltaMovement(motion);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, motion.horizontalDistance())));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    // Shot where the rotations look (the roll is not used), carrying the shooter's own motion along.
    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float speed, float inaccuracy) {
        // The game adds the roll to the pitch for the vertical part of the direction.
        Vec3 dir = calculateViewVector(xRot, yRot);
        shoot(dir.x, dir.y, dir.z, speed, inaccuracy);
        Vec3 carried = shooter.getDeltaMovement();
        setDeltaMovement(getDeltaMovement().add(carried.x, shooter.onGround() ? 0.0 : carried.y, carried.z));
    }

    // Placed at the shooter, accelerating along the movement.
    protected void launchFrom(LivingEntity shooter, Vec3 movement) {
        setOwner(shooter);
        setPos(shooter.getX(), shooter.getY(), shooter.getZ());
        setYRot(shooter.getYRot());
        setXRot(shooter.getXRot());
        setDeltaMovement(movement.normalize().scale(0.1));
    }
}
