/*
 * Exposes, through Mixin accessors on the goal, the entity class a nearest-attackable-target goal
 * looks for and the targeting conditions it uses to filter candidates.
 */
package fr.jallarex.mixin;

import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NearestAttackableTargetGoal.class)
public interface NearestAttackableTargetGoalAccess {

    @Accessor("targetType")
    Class<?> jallarex$targetType();

    @Accessor("targetConditions")
    TargetingConditions jallarex$targetConditions();
}
