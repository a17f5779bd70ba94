/*
 * Routes six living-entity checks through the power classes. Breathing and climbing can only be
 * forced true, and pushing can only be forced false; otherwise vanilla's rule decides. Fall damage
 * and swim speed rewrite a number on its way into vanilla's code. Being hurt by a mob is reported
 * to camouflage without changing anything.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.FallCushion;
import fr.jallarex.power.MobCamouflage;
import fr.jallarex.power.MobPowers;
import fr.jallarex.power.SwarmSmother;
import fr.jallarex.power.WaterWalk;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * What the held powers change in a living entity: fall damage, breathing, climbing, swimming and
 * pushing of the player, and the hit that undoes a mob disguise.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * The cushion, the water walk and the worn mob each scale the fall damage multiplier.
     */
    @ModifyVariable(method = "causeFallDamage", at = @At("HEAD"), argsOnly = true)
    private float jallarex$fallMultiplier(float multiplier) {
        // The calls nest with the cushion innermost, then the water walk, then the worn mob, and
        // each takes the previous result. If each one halved its input, a multiplier of 1.0 would
        // end at 0.125.
        return MobPowers.fallMultiplier(this, WaterWalk.fallMultiplier(this, FallCushion.fallMultiplier(this, multiplier)));
    }

    @Inject(method = "canBreatheUnderwater", at = @At("HEAD"), cancellable = true)
    private void jallarex$breathes(CallbackInfoReturnable<Boolean> cir) {
        // Only true is forced. Otherwise vanilla decides, so an entity that breathes underwater on
        // its own still does.
        if (MobPowers.breathesUnderwater(this)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "onClimbable", at = @At("HEAD"), cancellable = true)
    private void jallarex$climbs(CallbackInfoReturnable<Boolean> cir) {
        // Counting the entity as on a climbable block lets it climb. A no leaves vanilla's
        // climbable check in charge.
        if (MobPowers.climbsWall(this)) {
            cir.setReturnValue(true);
        }
    }

    @ModifyArg(method = "travelInWater", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"), index = 0)
    private float jallarex$swimSpeed(float speed) {
        // Only the speed passed to moveRelative during water travel is rewritten, so movement on
        // land is untouched.
        return MobPowers.swimSpeed(this, speed);
    }

    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void jallarex$noPush(CallbackInfoReturnable<Boolean> cir) {
        // Only false is forced. When the power says no, vanilla's pushable rule holds.
        if (SwarmSmother.noPush(this)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "setLastHurtByMob", at = @At("HEAD"))
    private void jallarex$hurtBy(@Nullable LivingEntity attacker, CallbackInfo ci) {
        // Runs before vanilla records the attacker and cannot cancel it. The attacker may be null,
        // and MobCamouflage receives it as it is.
        MobCamouflage.onHurtBy((LivingEntity) (Object) this, attacker);
    }
}
