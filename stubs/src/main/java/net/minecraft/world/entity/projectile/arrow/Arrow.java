// Stand-in for the host class net.minecraft.world.entity.projectile.arrow.Arrow: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.arrow;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class Arrow extends AbstractArrow {
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) {
        super(type, level);
    }

    public Arrow(Level level, LivingEntity owner, ItemStack pickupItem, @Nullable ItemStack weapon) {
        // The weapon is ignored here; the game keeps it as the item the arrow was fired from.
        super(EntityTypes.ARROW, owner, level, pickupItem);
    }

    public void addEffect(MobEffectInstance effect) { effects.add(effect); }
}
