// Stand-in for the host class net.minecraft.world.level.CollisionGetter: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    // The collision shapes the entity meets in the cells the box touches, placed in the world, that overlap it.
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> out = new ArrayList<>();
        // A fence below whose shape reaches up into the box is missed; Minecraft also checks the
        // neighbouring cells.
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos, context).move(x, y, z);
                    for (AABB part : shape.toAabbs()) {
                        if (part.intersects(box)) {
                            out.add(shape);
                            break;
                        }
                    }
                }
        return out;
    }

    /**
     * Checks blocks only; Minecraft also counts solid entities and the world border.
     */
    default boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    default boolean noCollision(AABB box) { return noCollision(null, box); }
}
