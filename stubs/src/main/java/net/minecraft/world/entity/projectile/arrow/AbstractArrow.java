// Stand-in for the host class net.minecraft.world.entity.projectile.arrow.AbstractArrow: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    // Shot by an owner: a player's arrow can be picked up again, as the given stack.
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem) {
        super(type, level, owner);
        this.pickupItem = pickupItem.copy();
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    // Flies along its motion until it hits: an entity takes ceil(2 x speed) and keeps the arrow, a block holds it.
    @Override
    public void tick() {
        super.tick();
        if (inGround || level().isClientSide()) return;
        // No gravity or drag here, unlike the game's arrows, so flight stays straight at constant
        // speed.
        Vec3 motion = getDeltaMovement();
        HitResult hit = hitAlong(position(), position().add(motion));
        setPos(hit.getType() == HitResult.Type.MISS ? position().add(motion) : hit.getLocation());
        if (hit instanceof EntityHitResult entityHit) {
            Entity target = entityHit.getEntity();
            if (target.hurt(damageSources().arrow(this, getOwner()), (float) Math.ceil(2.0 * motion.length())) && target instanceof LivingEntity living) {
                living.setArrowCount(living.getArrowCount() + 1);
            }
            // Removed even when the hit dealt no damage; the game bounces such an arrow back
            // instead.
            discard();
        } else if (hit.getType() == HitResult.Type.BLOCK) {
            inGround = true;
            setDeltaMovement(Vec3.ZERO);
        }
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
