// Stand-in for the host class net.minecraft.client.renderer.ItemInHandRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemStack;

/** The first-person hands: an empty main hand shows the player's arm; the stand-in draws no held item. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTick, PoseStack pose, SubmitNodeCollector collector, AbstractClientPlayer player, int light) {
        renderArmWithItem(player, partialTick, InteractionHand.MAIN_HAND, player.getMainHandItem(), pose, collector, light);
        renderArmWithItem(player, partialTick, InteractionHand.OFF_HAND, player.getOffhandItem(), pose, collector, light);
    }

    private void renderArmWithItem(AbstractClientPlayer player, float partialTick, InteractionHand hand, ItemStack item,
                                   PoseStack pose, SubmitNodeCollector collector, int light) {
        HumanoidArm side = hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
        pose.pushPose();
        // The arm is only moved by this fixed offset; the game also moves it by the swing and
        // equip animations, which this stub leaves out.
        pose.translate(side == HumanoidArm.RIGHT ? 0.64F : -0.64F, -0.6F, -0.72F);
        if (item.isEmpty() && hand == InteractionHand.MAIN_HAND) renderPlayerArm(player, pose, collector, light, side);
        pose.popPose();
    }

    private void renderPlayerArm(AbstractClientPlayer player, PoseStack pose, SubmitNodeCollector collector, int light, HumanoidArm side) {
        if (!((Object) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer)) return;
        Identifier skin = player.getSkin().body().texturePath();
        if (side == HumanoidArm.RIGHT) {
            renderer.renderRightHand(pose, collector, light, skin, player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
        } else {
            renderer.renderLeftHand(pose, collector, light, skin, player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
        }
    }
}
