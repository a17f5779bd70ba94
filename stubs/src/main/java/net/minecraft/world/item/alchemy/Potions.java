// Stand-in for the host class net.minecraft.world.item.alchemy.Potions: not rebuilt; only what the mod calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public class Potions {
    public static final Holder<Potion> HARMING = register("harming");
    public static final Holder<Potion> POISON = register("poison");
    public static final Holder<Potion> SLOWNESS = register("slowness");
    public static final Holder<Potion> WEAKNESS = register("weakness");

    /**
     * Direct holders with no registry entry, unlike Minecraft, which registers each potion.
     */
    private static Holder<Potion> register(String name) {
        return Holder.direct(new Potion(name));
    }
}
