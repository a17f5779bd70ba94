/*
 * Reads and writes the private swing fields of LivingEntity.SwingState through Mixin-generated
 * accessors, with one getter and setter pair per field.
 */
package fr.jallarex.mixin.client.mc26;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.SwingState.class)
public interface SwingStateAccess {
    /**
     * Each getter and setter pair names the same field, and Mixin tells them apart by signature,
     * so renaming a target field means editing both strings.
     */
    @Accessor("currentSwing")
    LivingEntity.SwingDescription jallarex$currentSwing();

    @Accessor("currentSwing")
    void jallarex$setCurrentSwing(LivingEntity.SwingDescription value);

    @Accessor("ticks")
    int jallarex$ticks();

    @Accessor("ticks")
    void jallarex$setTicks(int value);

    @Accessor("oldAnimation")
    float jallarex$oldAnimation();

    @Accessor("oldAnimation")
    void jallarex$setOldAnimation(float value);

    @Accessor("animation")
    float jallarex$animation();

    @Accessor("animation")
    void jallarex$setAnimation(float value);
}
