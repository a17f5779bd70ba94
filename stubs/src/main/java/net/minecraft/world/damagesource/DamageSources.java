// Stand-in for the host class net.minecraft.world.damagesource.DamageSources: not rebuilt; only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class DamageSources {
    public DamageSource fall() { return new DamageSource(DamageTypes.FALL, null, null); }

    public DamageSource onFire() { return new DamageSource(DamageTypes.ON_FIRE, null, null); }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob, mob); }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return new DamageSource(DamageTypes.ARROW, arrow, owner); }

    public DamageSource playerAttack(Player player) {
        return new DamageSource(DamageTypes.PLAYER_ATTACK, player, player);
    }

    public DamageSource explosion(@Nullable Entity source, @Nullable Entity attacker) {
        // Always EXPLOSION here, while the game picks PLAYER_EXPLOSION when both source and
        // attacker are given.
        return new DamageSource(DamageTypes.EXPLOSION, source, attacker);
    }

    public DamageSource sonicBoom(Entity attacker) {
        return new DamageSource(DamageTypes.SONIC_BOOM, attacker, attacker);
    }

    public DamageSource indirectMagic(Entity cause, @Nullable Entity attacker) {
        return new DamageSource(DamageTypes.INDIRECT_MAGIC, cause, attacker);
    }
}
