/*
 * Hooks the player renderer so a form can take over the player's drawing. The head hook lets
 * ClientEvents draw the player itself and cancel vanilla. Otherwise vanilla runs, with its
 * body-model draw gated on the held-items flag, and the tail hook then reports the finished draw
 * to ClientEvents. All three hang on the same submit method and run in that order within one call.
 * The shadow radius and both first-person arms also go through ClientEvents.
 */
package fr.jallarex.mixin.client.mc26;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.ClientEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The player's vanilla draws: a form withholds the model (keeping the held items when it shows them), sets the
 * shadow radius, and replaces the first-person arm.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    /**
     * The full descriptor of submit. It is shared by the head, wrap and tail hooks so all three
     * bind to the same method.
     */
    private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;"
            + "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;"
            + "Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V";

    /** A form that replaces the whole player cancels the vanilla submit. */
    @Inject(method = SUBMIT, at = @At("HEAD"), cancellable = true)
    private void jallarex$submitPlayer(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                       CameraRenderState camera, CallbackInfo ci) {
        // The player id and light come from the render state, so the form can find its player and
        // use the same light vanilla would. True means the form has drawn the player, and
        // vanilla's submit is skipped.
        if (ClientEvents.onSubmitPlayer(state.id, poseStack, collector, state.lightCoords)) ci.cancel();
    }

    /** While the form shows only held items, the body model is not submitted. */
    @WrapWithCondition(method = SUBMIT, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/SubmitNodeCollector;submitModel(Lnet/minecraft/client/model/Model;"
                    + "Ljava/lang/Object;Lcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/rendertype/RenderType;III)V"))
    private boolean jallarex$bodyModel(SubmitNodeCollector collector, Model<?> model, Object state, PoseStack poseStack,
                                       RenderType type, int light, int overlay, int color) {
        // Returning false skips only this submitModel call. The rest of submit, including any held
        // items it draws, still runs.
        return !ClientEvents.drawsHeldItemsOnly();
    }

    /** A cancelled submit skips this; it is only cancelled with the held-items flag left clear. */
    @Inject(method = SUBMIT, at = @At("TAIL"))
    private void jallarex$playerDrawn(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                      CameraRenderState camera, CallbackInfo ci) {
        // Runs at the end of every submit that was not cancelled, after the body-model call has
        // been gated.
        ClientEvents.onPlayerDrawn();
    }

    @ModifyReturnValue(method = "getShadowRadius(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)F",
            at = @At("RETURN"))
    private float jallarex$shadowRadius(float radius, AvatarRenderState state) {
        // ClientEvents receives the player id and vanilla's radius, and its answer replaces the
        // radius.
        return ClientEvents.playerShadowRadius(state.id, radius);
    }

    /** The first-person arms belong to the local player; a form's arm swarm replaces them. */
    @Inject(method = "renderRightHand", at = @At("HEAD"), cancellable = true)
    private void jallarex$rightArm(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
                                   boolean sleeve, CallbackInfo ci) {
        arm(HumanoidArm.RIGHT, poseStack, collector, light, ci);
    }

    @Inject(method = "renderLeftHand", at = @At("HEAD"), cancellable = true)
    private void jallarex$leftArm(PoseStack poseStack, SubmitNodeCollector collector, int light, Identifier skin,
                                  boolean sleeve, CallbackInfo ci) {
        arm(HumanoidArm.LEFT, poseStack, collector, light, ci);
    }

    /**
     * Shared by both hands, with only the side differing. The skin and sleeve arguments are not
     * passed on.
     */
    private static void arm(HumanoidArm side, PoseStack poseStack, SubmitNodeCollector collector, int light, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // With no local player the vanilla arm is drawn. True from ClientEvents cancels vanilla's
        // arm for this side.
        if (mc.player != null && ClientEvents.onRenderArm(mc.player, side, poseStack, collector, light)) ci.cancel();
    }
}
