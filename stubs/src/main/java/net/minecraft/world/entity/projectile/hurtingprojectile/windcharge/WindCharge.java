// Stand-in for the host class net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

public class WindCharge extends Projectile {
    public WindCharge(EntityType<? extends WindCharge> type, Level level) {
        super(type, level);
    }

    public WindCharge(Player player, Level level, double x, double y, double z) {
        super(EntityTypes.WIND_CHARGE, level);
        setOwner(player);
        // Unlike the game's, this charge never bursts or knocks anything back.
        setPos(x, y, z);
    }
}
