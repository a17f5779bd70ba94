// Stand-in for the host class net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class WitherSkull extends Projectile {
    private boolean dangerous;

    public WitherSkull(EntityType<? extends WitherSkull> type, Level level) {
        super(type, level);
    }

    public WitherSkull(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityTypes.WITHER_SKULL, level);
        launchFrom(owner, movement);
    }

    /**
     * A plain field here; the game keeps it in synced entity data, so clients see the blue skull.
     */
    public void setDangerous(boolean dangerous) { this.dangerous = dangerous; }
}
