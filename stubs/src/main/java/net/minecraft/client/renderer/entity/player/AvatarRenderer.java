// Stand-in for the host class net.minecraft.client.renderer.entity.player.AvatarRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/** Draws a player as six boxes laid out on a 64 × 64 skin, facing -z before the body's turn. */
public class AvatarRenderer<T extends AbstractClientPlayer> extends EntityRenderer<T, AvatarRenderState> {
    private final Model<AvatarRenderState> model = new Model<>(humanoid());

    private static ModelPart humanoid() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, -4, 24, -4, 8, 8, 8));
        parts.put("body", part(16, 16, -4, 12, -2, 8, 12, 4));
        parts.put("right_arm", part(40, 16, 4, 12, -2, 4, 12, 4));
        parts.put("left_arm", part(32, 48, -8, 12, -2, 4, 12, 4));
        parts.put("right_leg", part(0, 16, 0, 0, -2, 4, 12, 4));
        parts.put("left_leg", part(16, 48, -4, 0, -2, 4, 12, 4));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, float w, float h, float d) {
        return new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, 64, 64)), Map.of());
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(T player, AvatarRenderState state, float partialTick) {
        state.id = player.getId();
        super.extractRenderState(player, state, partialTick);
        state.skin = player.getSkin().body().texturePath();
        boolean right = player.getMainArm() == HumanoidArm.RIGHT;
        state.rightHandItem = (right ? player.getMainHandItem() : player.getOffhandItem()).copy();
        state.leftHandItem = (right ? player.getOffhandItem() : player.getMainHandItem()).copy();
    }

    @Override
    protected float getShadowRadius(AvatarRenderState state) {
        return 0.5F;
    }

    @Override
    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180 - state.yRot)));
        collector.submitModel(model, state, pose, RenderTypes.entityTranslucent(state.skin), state.lightCoords,
            OverlayTexture.NO_OVERLAY, -1);
        submitItem(state.rightHandItem, 4, pose, collector, state.lightCoords);
        submitItem(state.leftHandItem, -8, pose, collector, state.lightCoords);
        pose.popPose();
    }

    // A held item: a 4-pixel box under the hand, textured from textures/item/ID.png.
    private static void submitItem(ItemStack stack, float x, PoseStack pose, SubmitNodeCollector collector, int light) {
        if (stack.isEmpty()) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        Identifier texture = Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/item/" + id.getPath() + ".png");
        collector.submitModelPart(part(0, 0, x, 8, -2, 4, 4, 4), pose, RenderTypes.entityCutout(texture), light, OverlayTexture.NO_OVERLAY);
    }

    public void renderRightHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        // The sleeve flag is ignored and only the bare arm is drawn; the game also draws the
        // sleeve layer when it is true.
        collector.submitModelPart(model.root().getChild("right_arm"), pose, RenderTypes.entityTranslucent(skin), light, OverlayTexture.NO_OVERLAY);
    }

    public void renderLeftHand(PoseStack pose, SubmitNodeCollector collector, int light, Identifier skin, boolean sleeve) {
        collector.submitModelPart(model.root().getChild("left_arm"), pose, RenderTypes.entityTranslucent(skin), light, OverlayTexture.NO_OVERLAY);
    }
}
