package fr.jallarex.mixin.client.mc26;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallarex.client.ClientEvents;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Encadre {@code submitEntities} : signale le début du rendu du monde, puis, une fois les entités
 *  envoyées, laisse {@link ClientEvents} ajouter les siennes au même collecteur. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * HEAD runs before vanilla submits any entity for this frame.
     */
    @Inject(method = "submitEntities", at = @At("HEAD"))
    private void jallarex$entitiesStart(PoseStack poseStack, LevelRenderState levelRenderState,
                                        SubmitNodeCollector nodeCollector, CallbackInfo ci) {
        ClientEvents.onWorldRenderStart();
    }

    /**
     * TAIL runs after the vanilla entities, so the mod adds its own to the same collector and pose
     * stack. An early return from submitEntities skips this call.
     */
    @Inject(method = "submitEntities", at = @At("TAIL"))
    private void jallarex$entitiesDone(PoseStack poseStack, LevelRenderState levelRenderState,
                                       SubmitNodeCollector nodeCollector, CallbackInfo ci) {
        ClientEvents.onWorldEntitiesSubmitted(nodeCollector, poseStack);
    }

    /** Once the level is drawn, the heaven sky goes over it, seen from the camera through the level's matrices. */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void jallarex$levelDrawn(ClientLevel level, Camera camera, Matrix4f modelView, Matrix4f projection,
                                     float partialTick, SubmitNodeCollector collector, CallbackInfo ci) {
        ClientEvents.onLevelRendered(camera.position(), modelView, projection);
    }
}
