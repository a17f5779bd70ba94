/*
 * Puts two hooks on the dispatcher's render check. The head hook hides swarm boats from vanilla,
 * and the return hook tells BoatWatch whenever a boat passes the check. A swarm boat is answered
 * false at the head and returns straight away, so it never reaches the return hook. BoatWatch
 * therefore hears only about boats the dispatcher has decided to draw.
 */
package fr.jallarex.mixin.client.mc26;

import fr.jallarex.client.dev.BoatWatch;
import fr.jallarex.power.SwarmBoat;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderDispatcherMixin {

    /** The swarm draws its boat as voxels, so the vanilla boat under it stays hidden. */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void jallarex$hideSwarmBoat(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (SwarmBoat.isSwarmBoat(entity)) {
            // Forced false before any of vanilla's frustum or distance checks.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "shouldRender", at = @At("RETURN"))
    private void jallarex$vanillaBoatDrawn(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                           CallbackInfoReturnable<Boolean> cir) {
        // getReturnValueZ reads the result as a primitive boolean. Only boats the dispatcher will
        // draw are reported.
        if (entity instanceof Boat && cir.getReturnValueZ()) {
            BoatWatch.vanillaBoatDrawn();
        }
    }
}
