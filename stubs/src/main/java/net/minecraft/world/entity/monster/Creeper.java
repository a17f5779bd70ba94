// Stand-in for the host class net.minecraft.world.entity.monster.Creeper: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.monster;

import java.util.List;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Creeper extends Mob {
    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
    }

    // Synced values by accessor id, so assigned entity data reaches them.
    private static final int DATA_SWELL_DIR = 16;
    private static final int DATA_IS_POWERED = 17;

    public void setSwellDir(int dir) { entityData.assignValues(List.of(new SynchedEntityData.DataValue<>(DATA_SWELL_DIR, dir))); }

    public boolean isPowered() { return readData(DATA_IS_POWERED, false); }

    @SuppressWarnings("unchecked")
    private <T> T readData(int id, T fallback) {
        List<SynchedEntityData.DataValue<?>> values = entityData.getNonDefaultValues();
        if (values != null) {
            for (SynchedEntityData.DataValue<?> value : values) {
                if (value.id() == id && fallback.getClass().isInstance(value.value())) return (T) value.value();
            }
        }
        return fallback;
    }
}
