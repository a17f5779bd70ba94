// Stand-in for the host class net.minecraft.world.damagesource.DamageSources: not rebuilt; only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource sonicBoom(Entity attacker) {
        return new DamageSource(DamageTypes.SONIC_BOOM, attacker, attacker);
    }

    public DamageSource indirectMagic(Entity cause, @Nullable Entity attacker) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, cause, attacker);
    }
}
