// Stand-in for the host class net.minecraft.world.entity.projectile.hurtingprojectile.LargeFireball: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LargeFireball extends Projectile {
    private int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
    }

    public LargeFireball(Level level, LivingEntity owner, Vec3 movement, int explosionPower) {
        super(EntityTypes.FIREBALL, level);
        launchFrom(owner, movement);
        // Only stored; unlike the game's fireball, this stub never explodes on impact.
        this.explosionPower = explosionPower;
    }
}
