// Stand-in for the host class net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

import org.jetbrains.annotations.Nullable;

// A mob's wish to attack the nearest entity of the target class that the conditions accept.
public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    protected final Mob mob;
    protected final Class<T> targetType;
    protected TargetingConditions targetConditions;

    /**
     * This stub ignores mustSee and fixes the range at 16; in Minecraft the range follows the
     * mob's follow-range attribute and the search runs only at random intervals.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this.mob = mob;
        this.targetType = targetType;
        this.targetConditions = TargetingConditions.forCombat().range(16.0);
    }

    @Nullable private LivingEntity target;

    // The nearest entity of the target class that the conditions accept.
    @Override
    public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        target = null;
        for (T candidate : level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(16.0), e -> targetConditions.test(level, mob, e))) {
            if (target == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(target)) target = candidate;
        }
        return target != null;
    }

    @Override
    public void start() { mob.setTarget(target); }
}
