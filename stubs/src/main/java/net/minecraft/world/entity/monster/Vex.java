// Stand-in for the host class net.minecraft.world.entity.monster.Vex: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Mob {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }
}
