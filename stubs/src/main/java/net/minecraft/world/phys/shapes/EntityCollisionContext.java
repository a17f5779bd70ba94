// Stand-in for the host class net.minecraft.world.phys.shapes.EntityCollisionContext: not rebuilt; only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    // Whether the entity's feet are at or above the top of shape placed at pos; with no entity, true.
    // canAscend is not modelled.
    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        // With no entity this answers true; the game's empty context returns canAscend there.
        return entity == null || shape.isEmpty() || entity.getY() > pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5;
    }
}
