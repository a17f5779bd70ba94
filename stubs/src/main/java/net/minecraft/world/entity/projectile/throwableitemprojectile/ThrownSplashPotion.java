// Stand-in for the host class net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownSplashPotion: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownSplashPotion extends Projectile {
    private ItemStack item = ItemStack.EMPTY;

    public ThrownSplashPotion(EntityType<? extends ThrownSplashPotion> type, Level level) {
        super(type, level);
    }

    /**
     * The game's potion shatters on impact, applying effects; this stub handles no hits.
     */
    public ThrownSplashPotion(Level level, LivingEntity owner, ItemStack item) {
        super(EntityTypes.SPLASH_POTION, level, owner);
        this.item = item.copy();
    }

    public ItemStack getItem() { return item; }
}
