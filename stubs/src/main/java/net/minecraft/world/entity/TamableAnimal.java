// Stand-in for the host class net.minecraft.world.entity.TamableAnimal: not rebuilt; only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/**
 * Extends Mob directly here; in Minecraft it extends Animal.
 */
public abstract class TamableAnimal extends Mob {
    private boolean inSittingPose;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public void setInSittingPose(boolean sitting) { inSittingPose = sitting; }
}
