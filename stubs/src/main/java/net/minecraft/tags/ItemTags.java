// Stand-in for the host class net.minecraft.tags.ItemTags: not rebuilt; only what the mod calls.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public class ItemTags {
    public static final TagKey<Item> SWORDS = TagKey.create("swords");
    public static final TagKey<Item> AXES = TagKey.create("axes");
}
