// Stand-in for the host class net.minecraft.core.registries.BuiltInRegistries: not rebuilt; only what the mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

// Filled as EntityTypes and Items register their constants.
public class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        EntityTypes.bootstrap();
        Items.bootstrap();
    }
}
