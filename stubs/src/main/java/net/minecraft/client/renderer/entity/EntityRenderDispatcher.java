// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderDispatcher: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.world.entity.vehicle.boat.Boat;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class EntityRenderDispatcher {
    private final AvatarRenderer<AbstractClientPlayer> avatar = new AvatarRenderer<>();
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer.Plain();
    private final BoatRenderer boat = new BoatRenderer();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Picks one of three fixed renderers by Java type, where the game looks up a renderer for
        // each entity type.
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) avatar;
        if (entity instanceof Boat) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) boat;
        return plain;
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        if (state instanceof AvatarRenderState) return (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) avatar;
        if (state instanceof BoatRenderState) return (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) boat;
        return plain;
    }

    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ) {
        return shouldRender(getRenderer(entity), entity, frustum, camX, camY, camZ);
    }

    private static <E extends Entity> boolean shouldRender(EntityRenderer<? super E, ?> renderer, E entity, Frustum frustum,
                                                           double camX, double camY, double camZ) {
        return renderer.shouldRender(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderState state = extract(getRenderer(entity), entity, partialTick);
        state.lightCoords = getPackedLightCoords(entity, partialTick);
        return state;
    }

    private static <E extends Entity, S extends EntityRenderState> S extract(EntityRenderer<E, S> renderer, E entity, float partialTick) {
        return renderer.createRenderState(entity, partialTick);
    }

    /** Block light in bits 4-7, sky light in bits 20-23, read at the entity's block. */
    public int getPackedLightCoords(Entity entity, float partialTick) {
        // partialTick is ignored and light is read at the entity's block; the game reads at the
        // interpolated light probe position and gives a burning entity full block light.
        Level level = entity.level();
        BlockPos pos = entity.blockPosition();
        return level.getBrightness(LightLayer.BLOCK, pos) << 4 | level.getBrightness(LightLayer.SKY, pos) << 20;
    }
}
