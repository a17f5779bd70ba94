// Stand-in for the host class net.minecraft.world.entity.projectile.arrow.ThrownTrident: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ThrownTrident extends AbstractArrow {
    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ThrownTrident(Level level, LivingEntity owner, ItemStack trident) {
        // Loyalty and shine are not read from the stack, as the game does.
        super(EntityTypes.TRIDENT, owner, level, trident);
    }
}
