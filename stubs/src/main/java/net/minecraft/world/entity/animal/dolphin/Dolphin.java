// Stand-in for the host class net.minecraft.world.entity.animal.dolphin.Dolphin: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.animal.dolphin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;

// A swimmer that holds its breath for four minutes.
public class Dolphin extends Mob {
    public Dolphin(EntityType<? extends Dolphin> type, Level level) {
        super(type, level);
    }

    @Override
    protected PathNavigation createNavigation(Level level) { return new WaterBoundPathNavigation(this, level); }

    @Override
    public int getMaxAirSupply() { return 4800; }
}
