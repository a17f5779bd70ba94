// Stand-in for the host class net.minecraft.client.renderer.LevelRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class LevelRenderer {
    private static final Identifier SHADOW = Identifier.withDefaultNamespace("textures/misc/shadow.png");
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final RenderRegionCache regionCache = new RenderRegionCache();
    /** What the built sections show, by block: each rebuild of a section replaces its part. */
    public final Map<BlockPos, BlockState> builtBlocks = new HashMap<>();

    public LevelRenderer(EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    /**
     * One frame: the sections marked dirty are rebuilt, then the entities (but the camera's own in first person) are
     * extracted and submitted to {@code collector}, seen from {@code camera} through the two matrices.
     */
    public void renderLevel(ClientLevel level, Camera camera, Matrix4f modelView, Matrix4f projection, float partialTick,
                            SubmitNodeCollector collector) {
        // Here every dirty section is rebuilt at once, inside the frame, whereas the game queues
        // them for its section compiler, which works on background threads, so there a rebuild can
        // land frames later.
        List<int[]> dirty = List.copyOf(level.dirtySections);
        level.dirtySections.clear();
        for (int[] r : dirty) {
            for (int x = r[0]; x <= r[3]; x++) for (int y = r[1]; y <= r[4]; y++) for (int z = r[2]; z <= r[5]; z++) compileSection(level, x, y, z);
        }
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = camera.position();
        Frustum frustum = new Frustum();
        Vec3 eye = camera.position();
        for (Entity entity : level.entitiesForRendering()) {
            if ((entity != camera.entity() || camera.isDetached()) && entityRenderDispatcher.shouldRender(entity, frustum, eye.x, eye.y, eye.z)) {
                state.entityRenderStates.add(entityRenderDispatcher.extractEntity(entity, partialTick));
            }
        }
        submitEntities(new PoseStack(), state, collector);
    }

    // A section is meshed again from a fresh region, read block by block; the cache gives no region for one of only air.
    private void compileSection(ClientLevel level, int sectionX, int sectionY, int sectionZ) {
        RenderSectionRegion region = regionCache.createRegion(level, SectionPos.asLong(sectionX, sectionY, sectionZ));
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
            BlockPos pos = new BlockPos((sectionX << 4) + x, (sectionY << 4) + y, (sectionZ << 4) + z);
            BlockState block = region != null ? region.getBlockState(pos) : Blocks.AIR.defaultBlockState();
            if (block.isAir()) builtBlocks.remove(pos); else builtBlocks.put(pos, block);
        }
    }

    public void submitEntities(PoseStack poseStack, LevelRenderState levelRenderState, SubmitNodeCollector nodeCollector) {
        CameraRenderState camera = levelRenderState.cameraRenderState;
        for (EntityRenderState entity : levelRenderState.entityRenderStates) {
            poseStack.pushPose();
            poseStack.translate(entity.x - camera.pos.x, entity.y - camera.pos.y, entity.z - camera.pos.z);
            submit(entityRenderDispatcher.getRenderer(entity), entity, poseStack, nodeCollector, camera);
            if (entity.shadowRadius > 0) submitShadow(poseStack, nodeCollector, entity.shadowRadius, entity.lightCoords);
            poseStack.popPose();
        }
    }

    private static <S extends EntityRenderState> void submit(EntityRenderer<?, ? super S> renderer, S state, PoseStack pose,
                                                             SubmitNodeCollector collector, CameraRenderState camera) {
        Vec3 offset = renderer.getRenderOffset(state);
        pose.translate(offset.x, offset.y, offset.z);
        renderer.submit(state, pose, collector, camera);
    }

    // The shadow: a dark square reaching the radius on each side, flat on the ground under the entity.
    private static void submitShadow(PoseStack pose, SubmitNodeCollector collector, float radius, int light) {
        // This stub draws one flat square at the entity's feet; the game instead lays the shadow
        // over the tops of the blocks below, fading it with height.
        collector.submitCustomGeometry(pose, RenderTypes.entityShadow(SHADOW), (at, buffer) -> {
            Vector3f corner = new Vector3f();
            for (int i = 0; i < 4; i++) {
                float x = i < 2 ? -radius : radius, z = i == 0 || i == 3 ? -radius : radius;
                at.pose().transformPosition(x, 0.01F, z, corner);
                buffer.addVertex(corner.x, corner.y, corner.z, 0x80000000, (x / radius + 1) / 2, (z / radius + 1) / 2,
                    OverlayTexture.NO_OVERLAY, light, 0, 1, 0);
            }
        });
    }
}
