// Stand-in for the host class net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Snowball extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    public Snowball(EntityType<? extends Snowball> type, Level level) {
        super(type, level);
    }

    /**
     * The game's snowball hurts blazes it hits; this stub handles no hits.
     */
    public Snowball(Level level, LivingEntity owner, ItemStack item) {
        super(EntityTypes.SNOWBALL, level, owner);
        this.item = item.copy();
    }

    public ItemStack getItem() { return item; }
}
