/*
 * Hooks the player tick. The start hook runs water-walk, wall-climb and power updates for every
 * `Player` instance. The end hook runs only for server players, doing ability, boat, power, action
 * and smother updates in that fixed order. A third hook lets a power dictate the pose: when one is
 * forced, it is set and the vanilla pose update is skipped.
 */
package fr.jallarex.mixin;

import fr.jallarex.power.MobActions;
import fr.jallarex.power.MobPowers;
import fr.jallarex.power.PowerHitbox;
import fr.jallarex.power.SwarmBoat;
import fr.jallarex.power.SwarmSmother;
import fr.jallarex.power.WallClimb;
import fr.jallarex.power.WaterWalk;
import fr.jallarex.server.PlayerAbilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Per-tick power hooks at the start and end of the player's tick, and the pose a power forces
 * in place of `Player.updatePlayerPose`.
 */
@Mixin(Player.class)
public abstract class PlayerMixin {

    @Inject(method = "tick", at = @At("HEAD"))
    private void jallarex$tickStart(CallbackInfo ci) {
        WaterWalk.onPlayerTickStart((Player) (Object) this);
        WallClimb.onPlayerTickStart((Player) (Object) this);
        MobPowers.onPlayerTickStart((Player) (Object) this);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void jallarex$tickEnd(CallbackInfo ci) {
        // Only `ServerPlayer` instances get past this check, so client-side players never run
        // these updates.
        if ((Object) this instanceof ServerPlayer sp) {
            PlayerAbilities.tick(sp);
            SwarmBoat.onPlayerTickEnd(sp);
            MobPowers.onServerTick(sp);
            MobActions.onServerTick(sp);
            SwarmSmother.onServerTick(sp);
        }
    }

    @Inject(method = "updatePlayerPose", at = @At("HEAD"), cancellable = true)
    private void jallarex$forcedPose(CallbackInfo ci) {
        Player player = (Player) (Object) this;
        Pose forced = PowerHitbox.forcedPose(player);
        if (forced == null) {
            return;
        }

        player.setPose(forced);
        // Cancelling stops vanilla from recomputing the pose and overwriting the forced one. A
        // null result returns early and leaves the vanilla update untouched.
        ci.cancel();
    }
}
