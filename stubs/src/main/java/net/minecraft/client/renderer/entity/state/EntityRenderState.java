// Stand-in for the host class net.minecraft.client.renderer.entity.state.EntityRenderState: not rebuilt; only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.EntityType;

public class EntityRenderState {
    public EntityType<?> entityType;
    public double x, y, z;
    public float yRot;
    public boolean living;
    public float boundingBoxWidth, boundingBoxHeight;
    public int lightCoords = 15728880;
    public float shadowRadius;
}
