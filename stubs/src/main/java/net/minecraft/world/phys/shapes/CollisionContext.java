// Stand-in for the host class net.minecraft.world.phys.shapes.CollisionContext: not rebuilt; only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    // A context with no entity behind it.
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
}
