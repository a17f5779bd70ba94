// Stand-in for the host class net.minecraft.world.entity.ai.goal.Goal: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    /**
     * Returns false here; in Minecraft canUse is abstract.
     */
    public boolean canUse() { return false; }

    public void start() {}
}
