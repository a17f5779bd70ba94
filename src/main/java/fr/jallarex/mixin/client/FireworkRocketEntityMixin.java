/*
 * Hides a firework rocket's effects on the client when the client events say so for the entity the
 * rocket is attached to. The trail hook wraps each particle call in the rocket's tick and drops
 * it. The entity-event hook cancels the end event only for rockets that carry no explosions, so
 * decorated rockets still burst.
 */
package fr.jallarex.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.jallarex.client.ClientEvents;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FireworkRocketEntity.class)
public abstract class FireworkRocketEntityMixin {

    /**
     * Shadowed so that both hooks can pass the rocket's attached entity to the hide check.
     */
    @Shadow private LivingEntity attachedToEntity;

    /**
     * Drops the rocket's trail particles when the client events hide them for the attached entity.
     */
    @WrapOperation(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addParticle(Lnet/minecraft/core/particles/ParticleOptions;"
                    + "DDDDDD)V"))
    private void jallarex$trail(Level level, ParticleOptions particle, double x, double y, double z,
            double dx, double dy, double dz, Operation<Void> original) {
        if (!ClientEvents.hidesRocketParticles(attachedToEntity)) {
            original.call(level, particle, x, y, z, dx, dy, dz);
        }
    }

    /**
     * Cancels the end event (17) of a rocket without explosions while its particles are hidden for
     * the attached entity; rockets with explosions still go off.
     */
    @Inject(method = "handleEntityEvent", at = @At("HEAD"), cancellable = true)
    private void jallarex$end(byte id, CallbackInfo ci) {
        // The id comparison comes first, so `hasStars` and the hide check are evaluated only for
        // event 17.
        if (id == 17 && !hasStars() && ClientEvents.hidesRocketParticles(attachedToEntity)) {
            ci.cancel();
        }
    }

    private boolean hasStars() {
        ItemStack item = ((FireworkRocketEntity) (Object) this).getItem();
        Fireworks fireworks = item.get(DataComponents.FIREWORKS);
        // A stack without the fireworks component counts as starless, the same as one whose
        // explosion list is empty.
        return fireworks != null && !fireworks.explosions().isEmpty();
    }
}
