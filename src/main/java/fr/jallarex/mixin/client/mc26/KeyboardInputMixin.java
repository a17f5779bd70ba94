/*
 * Edits the player's movement input after vanilla has read the keys each tick, so the powers
 * override the final values. The move vector is set through an accessor. Sneak is removed by
 * rebuilding the key record with shift set to false.
 */
package fr.jallarex.mixin.client.mc26;

import fr.jallarex.client.ClientEvents;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After the keys are read: a power that holds the player still zeroes the move, one that owns sneak drops it. */
@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin {

    @Inject(method = "tick", at = @At("TAIL"))
    private void jallarex$powerInput(CallbackInfo ci) {
        // Asked every tick. A true zeroes the move vector but leaves the key flags exactly as they
        // were read.
        if (ClientEvents.onMovementInput()) ((ClientInputAccess) this).jallarex$setMoveVector(Vec2.ZERO);
        ClientInput input = (ClientInput) (Object) this;
        Input keys = input.keyPresses;
        // onSneakInput is asked only while shift is held, so it is never asked on ticks when there
        // is no sneak to drop.
        if (keys.shift() && ClientEvents.onSneakInput()) {
            // The record is rebuilt rather than edited: every other key keeps its value and only
            // shift becomes false.
            input.keyPresses = new Input(keys.forward(), keys.backward(), keys.left(), keys.right(), keys.jump(), false, keys.sprint());
        }
    }
}
