// Stand-in for the host class net.minecraft.world.entity.projectile.arrow.AbstractArrow: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItem = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    // Shot by an owner: a player's arrow can be picked up again, as the given stack.
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem) {
        super(type, level, owner);
        this.pickupItem = pickupItem.copy();
        if (owner instanceof Player) pickup = Pickup.ALLOWED;
    }

    public ItemStack getPickupItem() { return pickupItem.copy(); }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
