// Stand-in for the host class net.minecraft.world.entity.animal.fish.Pufferfish: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.animal.fish;

import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.level.Level;

public class Pufferfish extends Mob {
    public Pufferfish(EntityType<? extends Pufferfish> type, Level level) {
        super(type, level);
    }

    // Synced by accessor id, so assigned entity data reaches it.
    private static final int DATA_PUFF_STATE = 17;

    @Override
    protected PathNavigation createNavigation(Level level) { return new WaterBoundPathNavigation(this, level); }

    @Override
    public boolean canBreatheUnderwater() { return true; }

    public int getPuffState() {
        List<SynchedEntityData.DataValue<?>> values = entityData.getNonDefaultValues();
        if (values != null) {
            for (SynchedEntityData.DataValue<?> value : values) {
                if (value.id() == DATA_PUFF_STATE && value.value() instanceof Integer state) return state;
            }
        }
        return 0;
    }

    /**
     * Only stores the state; unlike the game, where the fish grows with its puff state, nothing
     * here changes its size.
     */
    public void setPuffState(int state) { entityData.assignValues(List.of(new SynchedEntityData.DataValue<>(DATA_PUFF_STATE, state))); }
}
