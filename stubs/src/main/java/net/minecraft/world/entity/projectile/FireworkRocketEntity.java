// Stand-in for the host class net.minecraft.world.entity.projectile.FireworkRocketEntity: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.EMPTY;
    @Nullable private LivingEntity attachedToEntity;
    private boolean shotAtAngle;
    private int life;
    /**
     * Fixed at 20 ticks; the game sets it from the stack's flight duration plus a few random
     * ticks.
     */
    private int lifetime = 20;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    // A rocket boosting the entity it is attached to, e.g. a gliding player.
    public FireworkRocketEntity(Level level, ItemStack item, LivingEntity attachedToEntity) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        this.item = item.copy();
        this.attachedToEntity = attachedToEntity;
        setOwner(attachedToEntity);
        setPos(attachedToEntity.getX(), attachedToEntity.getY(), attachedToEntity.getZ());
    }

    public ItemStack getItem() { return item; }

    public boolean isShotAtAngle() { return shotAtAngle; }

    // Follows its entity, leaves a trail on the client, and ends after its lifetime (event 17 on the client).
    @Override
    public void tick() {
        super.tick();
        if (attachedToEntity != null) {
            // Only follows its entity; the game also pushes a gliding entity along its look
            // direction.
            setPos(attachedToEntity.getX(), attachedToEntity.getY(), attachedToEntity.getZ());
        } else {
            Vec3 motion = getDeltaMovement();
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        }
        life++;
        if (level().isClientSide()) {
            Vec3 motion = getDeltaMovement();
            level().addParticle(ParticleTypes.FIREWORK, getX(), getY(), getZ(), 0.0, -motion.y * 0.5, 0.0);
        }
        if (life > lifetime) {
            if (level().isClientSide()) handleEntityEvent((byte) 17);
            discard();
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 17 && level().isClientSide()) {
            // One spark here, where the game plays the full firework burst.
            level().addParticle(ParticleTypes.FIREWORK, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
        }
    }
}
