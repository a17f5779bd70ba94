// Stand-in for the host class net.minecraft.world.entity.ai.targeting.TargetingConditions: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public class TargetingConditions {
    public interface Selector {
        boolean test(LivingEntity target, ServerLevel level);
    }

    private double range = -1.0;
    @Nullable private Selector selector;

    public static TargetingConditions forCombat() { return new TargetingConditions(); }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Selector selector) {
        this.selector = selector;
        return this;
    }

    // A living, attackable target within range that the selector accepts.
    public boolean test(ServerLevel level, @Nullable LivingEntity targeter, LivingEntity target) {
        if (target == targeter || !target.isAlive() || target.isSpectator() || target.isInvulnerable()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        // Unlike the game, this skips line of sight, allies and peaceful difficulty, and never
        // scales range by the target's visibility.
        return targeter == null || range < 0.0 || targeter.distanceToSqr(target) <= range * range;
    }
}
