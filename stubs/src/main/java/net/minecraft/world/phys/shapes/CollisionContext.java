// Stand-in for the host class net.minecraft.world.phys.shapes.CollisionContext: not rebuilt; only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;

public interface CollisionContext {
    // A context with no entity behind it.
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend);
}
