// Stand-in for the host class net.minecraft.tags.DamageTypeTags: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class DamageTypeTags {
    public static final TagKey<DamageType> IS_FIRE = TagKey.create("is_fire", DamageTypes.ON_FIRE);
    public static final TagKey<DamageType> IS_FALL = TagKey.create("is_fall", DamageTypes.FALL);
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create("is_explosion", DamageTypes.EXPLOSION, DamageTypes.PLAYER_EXPLOSION);
}
