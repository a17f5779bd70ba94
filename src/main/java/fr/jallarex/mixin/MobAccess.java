/*
 * Gives code outside `Mob` a getter for its private target goal selector, through a Mixin accessor
 * interface that the mob is cast to.
 */
package fr.jallarex.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads a mob's `targetSelector`. */
@Mixin(Mob.class)
public interface MobAccess {

    @Accessor("targetSelector")
    GoalSelector jallarex$targetSelector();
}
