// Stand-in for the host class net.minecraft.world.phys.shapes.Shapes: not rebuilt; only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    /**
     * Bounds are kept as given: the game's Shapes.box throws when a min exceeds its max and gives
     * the empty shape for a box thinner than 1.0E-7, where this makes a non-empty shape.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2)));
    }

    /**
     * Boxes are only listed together here; the game merges both shapes into one voxel grid.
     */
    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }

    // Whether the face between a block of shape a and its neighbour of shape b, towards dir, is
    // fully covered by the parts of the two shapes that touch it.
    public static boolean mergedFaceOccludes(VoxelShape a, VoxelShape b, Direction dir) {
        Direction.Axis axis = dir.getAxis();
        boolean positive = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        List<double[]> rects = new ArrayList<>();
        collectFace(a, axis, positive ? 1.0 : 0.0, rects);
        collectFace(b, axis, positive ? 0.0 : 1.0, rects);
        return coversUnitSquare(rects);
    }

    private static void collectFace(VoxelShape shape, Direction.Axis axis, double plane, List<double[]> out) {
        for (AABB box : shape.toAabbs()) {
            double lo = axis.choose(box.minX, box.minY, box.minZ), hi = axis.choose(box.maxX, box.maxY, box.maxZ);
            if (lo > plane + 1.0E-7 || hi < plane - 1.0E-7) continue;
            // The two other axes, in x, y, z order.
            if (axis == Direction.Axis.X) out.add(new double[] {box.minY, box.minZ, box.maxY, box.maxZ});
            else if (axis == Direction.Axis.Y) out.add(new double[] {box.minX, box.minZ, box.maxX, box.maxZ});
            else out.add(new double[] {box.minX, box.minY, box.maxX, box.maxY});
        }
    }

    // Every cell of the grid cut by the rectangles' edges must lie in some rectangle.
    private static boolean coversUnitSquare(List<double[]> rects) {
        TreeSet<Double> us = new TreeSet<>(List.of(0.0, 1.0)), vs = new TreeSet<>(List.of(0.0, 1.0));
        for (double[] r : rects) {
            for (int i = 0; i < 4; i += 2) {
                if (r[i] > 0.0 && r[i] < 1.0) us.add(r[i]);
                if (r[i + 1] > 0.0 && r[i + 1] < 1.0) vs.add(r[i + 1]);
            }
        }
        Double[] u = us.toArray(new Double[0]), v = vs.toArray(new Double[0]);
        for (int i = 0; i + 1 < u.length; i++) {
            for (int j = 0; j + 1 < v.length; j++) {
                double cu = (u[i] + u[i + 1]) / 2.0, cv = (v[j] + v[j + 1]) / 2.0;
                boolean covered = false;
                for (double[] r : rects) {
                    if (cu > r[0] && cu < r[2] && cv > r[1] && cv < r[3]) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) return false;
            }
        }
        return true;
    }
}
