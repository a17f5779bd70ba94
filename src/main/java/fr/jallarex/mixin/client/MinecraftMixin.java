package fr.jallarex.mixin.client;

import fr.jallarex.client.ClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    @Shadow private int rightClickDelay;
    @Shadow @Nullable public MultiPlayerGameMode gameMode;
    @Shadow @Nullable public LocalPlayer player;

    /** Lets the client events take the use key before vanilla item use. */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void jallarex$useKey(CallbackInfo ci) {
        // Bails out in the same cases where vanilla would not use an item, so the key is never
        // taken then.
        if (gameMode == null || player == null || gameMode.isDestroying() || player.isHandsBusy()) {
            return;
        }
        if (!ClientEvents.onUseKey()) {
            return;
        }
        // Handled: apply the usual four-tick use delay and skip vanilla item use.
        rightClickDelay = 4;
        ci.cancel();
    }

    /** Lets the client events take the attack key before the vanilla attack. */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void jallarex$attackKey(CallbackInfoReturnable<Boolean> cir) {
        // Unlike the use key, there is no `gameMode` check here.
        if (player == null || player.isHandsBusy()) {
            return;
        }
        if (ClientEvents.onAttackKey()) {
            // Reporting false tells the caller no attack started, and vanilla's attack is skipped.
            cir.setReturnValue(false);
        }
    }
}
