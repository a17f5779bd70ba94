/*
 * Draws an entity's model by taking its render state from the game's entity render dispatcher,
 * overriding the state's light, and handing it to that entity's own renderer. The two paths share
 * this pattern. `entity` builds a fresh pose and wraps the target in a `SpyCollector`, so the
 * model lands in a `DrawTarget`. `inWorld` submits into a pose and collector supplied by the
 * caller. One default camera state is passed to every submit. `arm` calls the avatar renderer's
 * hand methods directly with the player's skin texture.
 */
package fr.jallarex.client.swarm.mc26;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.render.DrawTarget;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;

/** Submits entity models, either into a `DrawTarget` through the `SpyCollector` or into the world. */
public final class ModelDraw {

    /**
     * Light coordinates given to each model drawn into a `DrawTarget` and to both hand draws, in
     * place of any light the state already held.
     */
    private static final int FULL_BRIGHT = 15728880;
    /* a default camera state handed to every renderer submit */
    private static final CameraRenderState CAMERA = new CameraRenderState();

    private ModelDraw() {}

    /** Draws one entity's model, fully lit, into the given target. */
    public static void entity(Entity entity, float partialTicks, DrawTarget out) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderState state = dispatcher.extractEntity(entity, partialTicks);
        // This is set after extraction so the fixed value replaces whatever light the extraction
        // stored.
        state.lightCoords = FULL_BRIGHT;
        submit(dispatcher.getRenderer(state), state, out);
    }

    /**
     * The pose starts as identity, so the model is drawn at the origin plus the renderer's offset,
     * not at its world position. The generic `S` ties the state to the renderer's `? super S`
     * bound without a cast.
     */
    private static <S extends EntityRenderState> void submit(
            EntityRenderer<?, ? super S> renderer, S state, DrawTarget out) {
        PoseStack pose = new PoseStack();
        Vec3 renderOffset = renderer.getRenderOffset(state);
        pose.translate(renderOffset.x, renderOffset.y, renderOffset.z);
        // The collector is built around `out`, so the renderer's submissions are routed to that
        // target.
        renderer.submit(state, pose, new SpyCollector(out), CAMERA);
    }

    /**
     * Draws one entity with the given light into the caller's `PoseStack` and `SubmitNodeCollector`,
     * restoring the pose afterwards.
     */
    public static void inWorld(Entity entity, float partialTicks, PoseStack pose,
            SubmitNodeCollector collector, int light) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderState state = dispatcher.extractEntity(entity, partialTicks);
        state.lightCoords = light;
        submitAt(dispatcher.getRenderer(state), state, pose, collector);
    }

    /**
     * `pushPose` and `popPose` bracket the offset so the caller's pose comes back unchanged.
     * Without the pop, the offset would shift everything the caller submits afterwards.
     */
    private static <S extends EntityRenderState> void submitAt(
            EntityRenderer<?, ? super S> renderer, S state, PoseStack pose,
            SubmitNodeCollector collector) {
        Vec3 renderOffset = renderer.getRenderOffset(state);
        pose.pushPose();
        pose.translate(renderOffset.x, renderOffset.y, renderOffset.z);
        renderer.submit(state, pose, collector, CAMERA);
        pose.popPose();
    }

    /** The shadow radius the given entity renders with. */
    public static float shadowRadius(Entity entity) {
        // A complete render state is extracted at partial tick 1.0 just to read one field, so each
        // call costs a full extraction.
        return Minecraft.getInstance().getEntityRenderDispatcher().extractEntity(entity, 1.0F).shadowRadius;
    }

    /** Draws one arm of the given player's model; false when the player has no avatar renderer. */
    public static boolean arm(AbstractClientPlayer player, HumanoidArm side, DrawTarget out) {
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // Any renderer that is not an `AvatarRenderer` returns false before a pose or collector is
        // created, so nothing is drawn.
        if (!((Object) dispatcher.getRenderer(player) instanceof AvatarRenderer<?> renderer)) {
            return false;
        }
        PoseStack pose = new PoseStack();
        SpyCollector spy = new SpyCollector(out);
        Identifier skin = player.getSkin().body().texturePath();
        // Any side other than `RIGHT` draws the left hand. The sleeve layer follows whether the
        // player shows the matching model part.
        if (side == HumanoidArm.RIGHT) {
            renderer.renderRightHand(pose, spy, FULL_BRIGHT, skin,
                    player.isModelPartShown(PlayerModelPart.RIGHT_SLEEVE));
        } else {
            renderer.renderLeftHand(pose, spy, FULL_BRIGHT, skin,
                    player.isModelPartShown(PlayerModelPart.LEFT_SLEEVE));
        }
        return true;
    }
}
