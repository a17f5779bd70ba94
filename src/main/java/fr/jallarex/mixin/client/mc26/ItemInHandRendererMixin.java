/*
 * Hands each first-person hand to ClientEvents before vanilla draws it, passing on the hand, pose,
 * collector and light. When ClientEvents answers true, vanilla's arm and held-item draw for that
 * hand are skipped. The player, tick and item arguments are not passed on.
 */
package fr.jallarex.mixin.client.mc26;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.ClientEvents;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Each first-person hand asks the form first: the cube view draws there, and a hidden hand draws nothing. */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {

    @Inject(method = "renderArmWithItem", at = @At("HEAD"), cancellable = true)
    private void jallarex$hand(AbstractClientPlayer player, float partialTick, InteractionHand hand, ItemStack item,
                               PoseStack poseStack, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        // Runs once for each hand, so the two hands can be answered differently.
        if (ClientEvents.onRenderHand(hand, poseStack, collector, light)) ci.cancel();
    }
}
