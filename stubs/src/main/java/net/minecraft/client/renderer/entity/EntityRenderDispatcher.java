// Stand-in for the host class net.minecraft.client.renderer.entity.EntityRenderDispatcher: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity;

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

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) avatar;
        return plain;
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(S state) {
        if (state instanceof AvatarRenderState) return (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) avatar;
        return plain;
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
        Level level = entity.level();
        BlockPos pos = entity.blockPosition();
        return level.getBrightness(LightLayer.BLOCK, pos) << 4 | level.getBrightness(LightLayer.SKY, pos) << 20;
    }
}
