// Stand-in for the host class net.minecraft.world.entity.projectile.EvokerFangs: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class EvokerFangs extends Entity {
    private int warmupDelayTicks;
    @Nullable private LivingEntity owner;

    public EvokerFangs(EntityType<? extends EvokerFangs> type, Level level) {
        super(type, level);
    }

    // The yaw comes in radians.
    public EvokerFangs(Level level, double x, double y, double z, float yRot, int warmupDelay, LivingEntity owner) {
        this(EntityTypes.EVOKER_FANGS, level);
        // Only stored; the game's fangs count this down and then bite, which this stub never does.
        this.warmupDelayTicks = warmupDelay;
        this.owner = owner;
        setYRot((float) Math.toDegrees(yRot));
        setPos(x, y, z);
    }

    @Nullable public LivingEntity getOwner() { return owner; }
}
