// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderer: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

// The stand-in draws a living entity as one box the size of its hitbox, textured from textures/entity/ID.png.
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.yRot = entity instanceof LivingEntity living ? living.yBodyRot : entity.getYRot();
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.living = entity instanceof LivingEntity;
        state.shadowRadius = getShadowRadius(state);
    }

    protected float getShadowRadius(S state) {
        // Derived from the box width here, where the game returns a radius fixed for each
        // renderer.
        return state.living ? state.boundingBoxWidth / 2 : 0;
    }

    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    // Whether the entity is drawn this frame: the stand-in culls nothing the frustum keeps.
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(entity.getBoundingBox());
    }

    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Only living entities are given a box here; others draw nothing.
        if (!state.living) return;
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(state.entityType);
        submitBox(state, pose, collector, Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/entity/" + id.getPath() + ".png"));
    }

    protected static void submitBox(EntityRenderState state, PoseStack pose, SubmitNodeCollector collector, Identifier texture) {
        float w = state.boundingBoxWidth * 16, h = state.boundingBoxHeight * 16;
        ModelPart box = new ModelPart(List.of(new ModelPart.Cube(0, 0, -w / 2, 0, -w / 2, w, h, w, 64, 64)), Map.of());
        box.yRot = (float) Math.toRadians(180 - state.yRot);
        collector.submitModelPart(box, pose, RenderTypes.entityCutout(texture), state.lightCoords, OverlayTexture.NO_OVERLAY);
    }

    /** The renderer used for any entity type without one of its own. */
    static final class Plain extends EntityRenderer<Entity, EntityRenderState> {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    }
}
