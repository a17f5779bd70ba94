// Stand-in for the host class net.minecraft.world.entity.animal.armadillo.Armadillo: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.animal.armadillo;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Extends Mob directly here; in Minecraft it is an Animal.
 */
public class Armadillo extends Mob {
    public Armadillo(EntityType<? extends Armadillo> type, Level level) {
        super(type, level);
    }

    private ArmadilloState state = ArmadilloState.IDLE;

    public ArmadilloState getState() { return state; }

    public void switchToState(ArmadilloState state) { this.state = state; }

    public enum ArmadilloState {
        IDLE, ROLLING, SCARED, UNROLLING
    }
}
