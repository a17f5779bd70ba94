// Stand-in for the host class net.minecraft.world.entity.projectile.ShulkerBullet: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ShulkerBullet extends Projectile {
    @Nullable private Entity finalTarget;
    @Nullable private Direction.Axis currentMoveDirection;

    public ShulkerBullet(EntityType<? extends ShulkerBullet> type, Level level) {
        super(type, level);
    }

    // Starts on the shooter and homes in on the target.
    public ShulkerBullet(Level level, LivingEntity owner, Entity target, Direction.Axis axis) {
        super(EntityTypes.SHULKER_BULLET, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getY() + owner.getBbHeight() * 0.5, owner.getZ());
        this.finalTarget = target;
        // The axis is only stored here; the game starts the bullet moving up and uses the axis to
        // choose its next step toward the target.
        this.currentMoveDirection = axis;
    }

    @Nullable public Entity getTarget() { return finalTarget; }
}
