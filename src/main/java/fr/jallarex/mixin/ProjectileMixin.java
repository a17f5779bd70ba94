/*
 * Lets ProjectilePass veto a projectile's hit on a target before vanilla checks it. Any target
 * that is not vetoed falls through to vanilla.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.ProjectilePass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Projectiles fly through a swarm that is protected from them. */
@Mixin(Projectile.class)
public abstract class ProjectileMixin {

    @Inject(method = "canHitEntity", at = @At("HEAD"), cancellable = true)
    private void jallarex$passThrough(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (ProjectilePass.passesThrough(target)) {
            // Only false is forced. When ProjectilePass says no, vanilla still decides whether the
            // target can be hit.
            cir.setReturnValue(false);
        }
    }
}
