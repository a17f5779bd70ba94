/*
 * Forwards each damage event a living entity handles to the client events, along with the entity
 * and its damage source. The hook sits at the head, so it runs before vanilla reacts to the
 * damage.
 */
package fr.jallarex.mixin.client;

import fr.jallarex.client.ClientEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports each damage event the client receives for a living entity. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityDamageMixin {

    @Inject(method = "handleDamageEvent", at = @At("HEAD"))
    private void jallarex$damaged(DamageSource source, CallbackInfo ci) {
        ClientEvents.onDamaged((LivingEntity) (Object) this, source);
    }
}
