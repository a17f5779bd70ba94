/*
 * Keeps the local player's facing when they board a boat that the boat ride asked for. A head hook
 * on the passenger packet handler records yaw, previous yaw, head yaw, previous head yaw and
 * whether the player was already riding. A tail hook restores those values. The record lives in
 * fields of the listener and holds meaning only between the two hooks of one packet. Explosion
 * packets are also passed to the client events after vanilla handles them.
 */
package fr.jallarex.mixin.client;

import fr.jallarex.client.ClientEvents;
import fr.jallarex.client.power.BoatRide;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundExplodePacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.vehicle.boat.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Unique private float jallarex$yRot;
    @Unique private float jallarex$yRotO;
    @Unique private float jallarex$yHeadRot;
    @Unique private float jallarex$yHeadRotO;
    /**
     * Lets the tail hook act only on a change from not riding to riding, so a passenger packet
     * while already mounted leaves the view alone.
     */
    @Unique private boolean jallarex$wasRiding;

    /**
     * Saves the view and riding state before the passenger update; see `keepView`.
     */
    @Inject(method = "handleSetEntityPassengersPacket", at = @At("HEAD"))
    private void jallarex$rememberView(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        jallarex$wasRiding = player.isPassenger();
        jallarex$yRot = player.getYRot();
        jallarex$yRotO = player.yRotO;
        jallarex$yHeadRot = player.yHeadRot;
        jallarex$yHeadRotO = player.yHeadRotO;
    }

    /**
     * Restores the saved view when the player boards a boat the boat ride asked for.
     */
    @Inject(method = "handleSetEntityPassengersPacket", at = @At("TAIL"))
    private void jallarex$keepView(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The restore runs only when all of these hold: a player exists, they were not riding
        // before the packet, they now ride a `Boat`, and `BoatRide` has a pending request.
        // Otherwise the rotation set by vanilla stays.
        if (player == null || jallarex$wasRiding || !(player.getVehicle() instanceof Boat boat)
                || !BoatRide.asked()) {
            return;
        }
        player.setYRot(jallarex$yRot);
        // The previous-tick values are restored as well, so interpolation does not swing between
        // the boarding rotation and the saved one.
        player.yRotO = jallarex$yRotO;
        player.setYHeadRot(jallarex$yHeadRot);
        player.yHeadRotO = jallarex$yHeadRotO;
        // Clear the overlay message shown on boarding.
        mc.gui.hud.setOverlayMessage(Component.empty(), false);
        // `BoatRide` is told about the boat only after the view and overlay are back in place.
        BoatRide.boarded(player, boat);
    }

    /** Passes each explosion's centre on to the client events. */
    @Inject(method = "handleExplosion", at = @At("TAIL"))
    private void jallarex$explosion(ClientboundExplodePacket packet, CallbackInfo ci) {
        ClientEvents.onExplosion(packet.center().x, packet.center().y, packet.center().z);
    }
}
