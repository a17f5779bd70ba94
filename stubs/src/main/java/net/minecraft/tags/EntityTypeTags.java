// Stand-in for the host class net.minecraft.tags.EntityTypeTags: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

public class EntityTypeTags {
    public static final TagKey<EntityType<?>> FALL_DAMAGE_IMMUNE = TagKey.create("fall_damage_immune",
            EntityTypes.BAT, EntityTypes.BLAZE, EntityTypes.CHICKEN, EntityTypes.GHAST, EntityTypes.PHANTOM, EntityTypes.WITHER);
}
