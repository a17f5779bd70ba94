// Stand-in for the host class net.minecraft.core.component.DataComponents: not rebuilt; only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Fireworks;

public class DataComponents {
    public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("fireworks");
    // A marker: present means the item lets its wearer glide.
    public static final DataComponentType<Boolean> GLIDER = new DataComponentType<>("glider");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>("potion_contents");
}
