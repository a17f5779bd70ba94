/*
 * Replaces a player's size with the box a power forces on him, in every pose, whenever PowerHitbox
 * reports one. When PowerHitbox returns null, vanilla's per-pose dimensions stay in place.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.Hitbox;
import fr.jallarex.power.PowerHitbox;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The box a power forces on a player, on both sides, in place of his dimensions; his default
 * dimensions stay vanilla.
 */
@Mixin(Player.class)
public abstract class PlayerSizeMixin {

    @Inject(method = "getDimensions", at = @At("HEAD"), cancellable = true)
    private void jallarex$forcedSize(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        Hitbox forced = PowerHitbox.forcedSize((Player) (Object) this);
        if (forced != null) {
            // The eye height comes from the hitbox and is not derived from the box. A hitbox 0.6
            // wide and 0.9 tall with eyes at 0.7 therefore gives exactly those three numbers in
            // every pose.
            cir.setReturnValue(EntityDimensions.fixed(forced.width(), forced.height()).withEyeHeight(forced.eyeHeight()));
        }
    }
}
