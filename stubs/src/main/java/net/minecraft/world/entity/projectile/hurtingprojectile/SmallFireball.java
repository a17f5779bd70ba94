// Stand-in for the host class net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends Projectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityTypes.SMALL_FIREBALL, level);
        // Unlike the game's, this fireball never burns or damages what it hits.
        launchFrom(owner, movement);
    }
}
