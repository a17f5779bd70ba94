// Stand-in for the host class net.minecraft.world.effect.MobEffectInstance: not rebuilt; only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    /**
     * Unlike the game, -1 does not mean an endless effect here: tick() ends it at once.
     */
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public Holder<MobEffect> getEffect() { return effect; }

    // One tick down; false once it has run out.
    public boolean tick() { return --duration > 0; }
}
