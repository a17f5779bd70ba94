/*
 * Gives the power code a say in three entity checks. Fire immunity and maximum air come from
 * MobPowers, and boarding can be refused by SwarmBoat. Fire immunity can only be forced true and
 * mounting can only be forced false, both before vanilla runs. Air is adjusted starting from
 * vanilla's own value.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.MobPowers;
import fr.jallarex.power.SwarmBoat;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The worn mob's fire immunity and air supply, and who may board a swarm boat. */
@Mixin(Entity.class)
public abstract class EntityMixin {

    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void jallarex$fireImmune(CallbackInfoReturnable<Boolean> cir) {
        // Only a yes is forced. When the power says no, vanilla's own rule decides, so an entity
        // that is already fire-immune stays immune.
        if (MobPowers.fireImmune(this)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "getMaxAirSupply", at = @At("RETURN"), cancellable = true)
    private void jallarex$maxAir(CallbackInfoReturnable<Integer> cir) {
        // Runs at return so the power starts from vanilla's air count. Whatever the power returns
        // always replaces vanilla's value.
        cir.setReturnValue(MobPowers.maxAir(this, cir.getReturnValue()));
    }

    /**
     * Checked before any other rule, so a forced mount cannot put someone else in a swarm boat.
     */
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("HEAD"), cancellable = true)
    private void jallarex$mayMount(Entity vehicle, boolean force, boolean sendEvent, CallbackInfoReturnable<Boolean> cir) {
        // A refusal returns false before any of vanilla's checks. An allowance leaves the mount to
        // vanilla, which may still refuse it.
        if (!SwarmBoat.mayMount((Entity) (Object) this, vehicle)) {
            cir.setReturnValue(false);
        }
    }
}
