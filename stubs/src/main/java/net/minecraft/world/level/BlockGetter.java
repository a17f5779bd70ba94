// Stand-in for the host class net.minecraft.world.level.BlockGetter: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    // Walks the cells the segment crosses, in order, and stops at the first block or fluid shape
    // it enters.
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double[] p = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        int[] cell = {Mth.floor(p[0]), Mth.floor(p[1]), Mth.floor(p[2])}, step = new int[3];
        double[] next = new double[3], delta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = d[i] > 0 ? 1 : d[i] < 0 ? -1 : 0;
            delta[i] = step[i] == 0 ? Double.MAX_VALUE : Math.abs(1.0 / d[i]);
            next[i] = step[i] == 0 ? Double.MAX_VALUE : ((step[i] > 0 ? cell[i] + 1 - p[i] : p[i] - cell[i]) * delta[i]);
        }
        // When from equals to, the start cell is still tested, unlike Minecraft, which returns a
        // miss at once for an empty segment.
        while (true) {
            BlockPos pos = new BlockPos(cell[0], cell[1], cell[2]);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = clipShape(context.getBlockShape(state, this, pos), pos, p, d);
            BlockHitResult wet = clipShape(context.getFluidShape(state.getFluidState(), this, pos), pos, p, d);
            if (wet != null && (hit == null || wet.getLocation().distanceToSqr(from) < hit.getLocation().distanceToSqr(from))) hit = wet;
            if (hit != null) return hit;
            int axis = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[axis] > 1.0) break;
            cell[axis] += step[axis];
            next[axis] += delta[axis];
        }
        Direction back = Direction.getApproximateNearest((float) -d[0], (float) -d[1], (float) -d[2]);
        return BlockHitResult.miss(to, back, BlockPos.containing(to));
    }

    // The nearest entry of the segment p + t d (t in 0..1) into the shape's boxes placed at pos.
    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, double[] p, double[] d) {
        double best = Double.MAX_VALUE;
        Direction face = null;
        for (AABB box : shape.toAabbs()) {
            double[] lo = {box.minX + pos.getX(), box.minY + pos.getY(), box.minZ + pos.getZ()};
            double[] hi = {box.maxX + pos.getX(), box.maxY + pos.getY(), box.maxZ + pos.getZ()};
            double in = Double.NEGATIVE_INFINITY, out = Double.POSITIVE_INFINITY;
            int axis = -1;
            for (int i = 0; i < 3; i++) {
                if (d[i] == 0) {
                    if (p[i] < lo[i] || p[i] > hi[i]) in = Double.POSITIVE_INFINITY;
                    continue;
                }
                double a = (lo[i] - p[i]) / d[i], b = (hi[i] - p[i]) / d[i];
                if (Math.min(a, b) > in) { in = Math.min(a, b); axis = i; }
                out = Math.min(out, Math.max(a, b));
            }
            if (in > out || out < 0 || in > 1) continue;
            if (in < 0 || axis < 0) {
                // The segment starts inside the box: it is hit where it starts, on the face behind.
                in = 0;
                axis = Math.abs(d[0]) >= Math.abs(d[1]) && Math.abs(d[0]) >= Math.abs(d[2]) ? 0 : Math.abs(d[1]) >= Math.abs(d[2]) ? 1 : 2;
            }
            if (in < best) {
                best = in;
                // Entering along +x is through the west face, and so on.
                Direction[] faces = d[axis] > 0
                        ? new Direction[] {Direction.WEST, Direction.DOWN, Direction.NORTH}
                        : new Direction[] {Direction.EAST, Direction.UP, Direction.SOUTH};
                face = faces[axis];
            }
        }
        if (face == null) return null;
        // The inside flag is always false, even when the segment starts within the box, unlike
        // Minecraft, which sets it for such a hit.
        return new BlockHitResult(new Vec3(p[0] + d[0] * best, p[1] + d[1] * best, p[2] + d[2] * best), face, pos, false);
    }
}
