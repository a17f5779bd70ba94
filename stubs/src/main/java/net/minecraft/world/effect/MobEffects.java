// Stand-in for the host class net.minecraft.world.effect.MobEffects: not rebuilt; only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register("blindness");
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility");
    public static final Holder<MobEffect> MINING_FATIGUE = register("mining_fatigue");
    public static final Holder<MobEffect> POISON = register("poison");
    public static final Holder<MobEffect> SLOWNESS = register("slowness");
    public static final Holder<MobEffect> WEAKNESS = register("weakness");

    /**
     * Direct holders here, while the game's come as references from the effect registry.
     */
    private static Holder<MobEffect> register(String path) {
        return Holder.direct(new MobEffect(path));
    }
}
