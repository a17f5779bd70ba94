/*
 * Two mob actions ask the powers before vanilla runs them. Camouflage can veto a new target, and a
 * smothered mob's melee hit is refused. Both hooks can only block; when the power does not object,
 * vanilla carries on unchanged.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.MobCamouflage;
import fr.jallarex.power.SwarmSmother;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A mob does not take a disguised player as its target, and a smothered mob cannot attack. */
@Mixin(Mob.class)
public abstract class MobMixin {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void jallarex$camouflage(@Nullable LivingEntity target, CallbackInfo ci) {
        if (MobCamouflage.hidesFrom((Mob) (Object) this, target)) {
            // Cancelling skips the whole update, so the mob keeps its previous target. The target
            // passed in may be null, and hidesFrom receives it as it is.
            ci.cancel();
        }
    }

    @Inject(method = "doHurtTarget", at = @At("HEAD"), cancellable = true)
    private void jallarex$disarmed(ServerLevel level, Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (SwarmSmother.disarmed((Mob) (Object) this)) {
            // Returning false reports the attack as not landed and skips vanilla's hit.
            cir.setReturnValue(false);
        }
    }
}
