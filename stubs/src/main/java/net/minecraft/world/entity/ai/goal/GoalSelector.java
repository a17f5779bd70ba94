// Stand-in for the host class net.minecraft.world.entity.ai.goal.GoalSelector: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    // Every goal that can run now starts, in the order added.
    public void tick() {
        for (WrappedGoal wrapped : availableGoals) {
            if (wrapped.getGoal().canUse()) wrapped.getGoal().start();
        }
    }
}
