// Stand-in for the host class net.minecraft.world.damagesource.DamageTypes: not rebuilt; only what the mod calls.
package net.minecraft.world.damagesource;

/**
 * These are DamageType values here, while the game's DamageTypes holds registry keys.
 */
public class DamageTypes {
    public static final DamageType FALL = new DamageType("fall");
    public static final DamageType ON_FIRE = new DamageType("onFire");
    public static final DamageType MOB_ATTACK = new DamageType("mob");
    public static final DamageType ARROW = new DamageType("arrow");
    public static final DamageType EXPLOSION = new DamageType("explosion");
    public static final DamageType PLAYER_EXPLOSION = new DamageType("explosion.player");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType SONIC_BOOM = new DamageType("sonic_boom");
    public static final DamageType INDIRECT_MAGIC = new DamageType("indirectMagic");
}
