// Stand-in for the host class net.minecraft.world.phys.shapes.VoxelShape: not rebuilt; only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

// A union of boxes, in block-local coordinates (or moved into the world).
public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    /**
     * The game's toAabbs builds a new mutable list on each call; this returns the same
     * unmodifiable one.
     */
    public List<AABB> toAabbs() { return boxes; }

    public double min(Direction.Axis axis) {
        double min = Double.POSITIVE_INFINITY;
        for (AABB b : boxes) min = Math.min(min, axis.choose(b.minX, b.minY, b.minZ));
        return min;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) max = Math.max(max, axis.choose(b.maxX, b.maxY, b.maxZ));
        return max;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }
}
