// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderRegionCache regionCache = new RenderRegionCache();

    public LevelRenderer(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /** One frame: every given entity is extracted, then submitted to {@code collector} from the camera at {@code camera}. */
    public void renderLevel(Iterable<? extends Entity> entities, Vec3 camera, float partialTick, SubmitNodeCollector collector) {
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = camera;
        for (Entity entity : entities) state.entityRenderStates.add(entityRenderDispatcher.extractEntity(entity, partialTick));
        submitEntities(new PoseStack(), state, collector);
    }

    public void submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector nodeCollector) {
        CameraRenderState camera = levelRenderState.cameraRenderState;
        for (EntityRenderState entity : levelRenderState.entityRenderStates) {
            poseStack.pushPose();
            poseStack.translate(entity.x - camera.pos.x, entity.y - camera.pos.y, entity.z - camera.pos.z);
            submit(entityRenderDispatcher.getRenderer(entity), entity, poseStack, nodeCollector, camera);
            poseStack.popPose();
        }
    }

    private static <S extends EntityRenderState> void submit(EntityRenderer<?, ? super S> renderer, S state, PoseStack pose,
                                                             SubmitNodeCollector collector, CameraRenderState camera) {
        Vec3 offset = renderer.getRenderOffset(state);
        pose.translate(offset.x, offset.y, offset.z);
        renderer.submit(state, pose, collector, camera);
    }

    /** A section whose blocks changed is meshed again, from a fresh region. */
    public void setSectionDirty(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        regionCache.createRegion(level, SectionPos.asLong(sectionX, sectionY, sectionZ));
    }
}
