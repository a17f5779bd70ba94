package fr.jallarex.power;

import fr.jallarex.network.Passage;
import fr.jallarex.network.Transfer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Squeezing through gaps and thin walls. The block layer just ahead of the player is scanned at
 * pixel resolution with clips straight through it, on rows reaching {@link #SIDE_REACH} past either
 * side of the body.
 *
 * <p>Two kinds of passage come out of the scan:
 * <ul>
 *   <li>a <b>gap</b> — a clip through a partial block's cell that hits nothing. The one closest to
 *       the body's center wins.</li>
 *   <li>a <b>thin wall</b> — a clip that is blocked, whose thickness is measured by clipping back
 *       from the far side. Walls thicker than {@link #MAX_THICKNESS} are skipped; thinner and more
 *       central ones score better.</li>
 * </ul>
 * A gap is preferred over a thin wall. A passage with no valid landing past it yields nothing.
 */
public final class SwarmSqueeze {
    /** The thickest wall the swarm passes through. */
    private static final double MAX_THICKNESS = 0.5;

    /** How far past either side of the body the scan reaches. */
    public static final double SIDE_REACH = 0.45;

    private static final double MAX_DROP = 3.0;
    private static final double MAX_RISE = 1.0;

    /** Space kept between the passage's exit and the landing box. */
    private static final double CLEARANCE = 0.03;

    /** One pixel: the scan's step. */
    public static final double PIXEL = 0.0625;

    private SwarmSqueeze() {}

    /** Where the swarm is to land and the passage it goes through. */
    public record Squeeze(Vec3 feet, Passage passage) {}

    /**
     * A passage through the obstacle just ahead of the player in the horizontal direction
     * {@code dir}, with a landing past it, or {@code null} when there is none.
     */
    @Nullable
    public static Squeeze find(Player player, Direction dir) {
        // Only horizontal directions have a layer to squeeze through.
        if (dir.getAxis() == Direction.Axis.Y) return null;
        Level level = player.level();
        AABB box = player.getBoundingBox();
        Direction.Axis axis = dir.getAxis();
        Direction.Axis sideAxis = axis == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        int sign = dir.getAxisDirection().getStep();
        // lead is the body's leading face along the direction of travel.
        double lead = sign > 0 ? max(box, axis) : min(box, axis);

        // The block layer just ahead of the leading face; each clip crosses it from behind that face.
        int layer = Mth.floor(lead + sign * 0.001);
        // The clip starts 0.02 behind the leading face, so a block flush with that face is still
        // crossed. It ends just short of the layer's far boundary, so it stays inside that one
        // block layer. Going +X with lead 10.3, layer is 10, the clip starts at 10.28 and ends at
        // 10.9999. Going -X with lead 10.0, layer is 9, the clip starts at 10.02 and ends at
        // 9.0001.
        double start = lead - sign * 0.02;
        double end = (sign > 0 ? layer + 1 : layer) - sign * 0.0001;

        double sideCenter = (min(box, sideAxis) + max(box, sideAxis)) * 0.5;
        double feetY = box.minY;
        double centerY = feetY + box.getYsize() * 0.5;
        double bestGap = Double.MAX_VALUE;
        double bestThin = Double.MAX_VALUE;
        Passage gap = null;
        Passage thin = null;
        // The scan runs at pixel centers from SIDE_REACH before the body's side to SIDE_REACH past
        // it. A body 0.6 wide spans 1.5 blocks, which is 24 columns.
        for (double side = gridStart(min(box, sideAxis) - SIDE_REACH); side < max(box, sideAxis) + SIDE_REACH; side += PIXEL) {
            for (double y = gridStart(feetY); y < box.maxY; y += PIXEL) {
                BlockPos cell = cell(axis, layer, side, y);
                double[] extent = obstacleExtent(level, cell, axis);
                // Full blocks and cells with nothing in them are skipped, so only partial
                // obstacles are clipped.
                if (extent == null) continue;

                Vec3 from = point(axis, start, side, y);
                Vec3 to = point(axis, end, side, y);
                BlockHitResult hit = level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, player));
                // off is the squared distance from the body's center in the side and height plane.
                // It is only compared, so no square root is taken.
                double off = (side - sideCenter) * (side - sideCenter) + (y - centerY) * (y - centerY);
                if (hit.getType() == HitResult.Type.MISS) {
                    // Open line through a partial block: a gap, placed in the middle of the obstacle.
                    if (off < bestGap) {
                        bestGap = off;
                        // The gap sits at the middle of the shape's extent and takes half of that
                        // extent as its depth. An extent of [0.375, 0.625] in layer 10 gives a
                        // center of 10.5 and a depth of 0.125.
                        double lo = layer + extent[0];
                        double hi = layer + extent[1];
                        gap = passage(axis, (lo + hi) * 0.5, side, y, dir, (float) ((hi - lo) * 0.5));
                    }
                } else {
                    // Blocked: clip back from the far side to measure the wall.
                    BlockHitResult back = level.clip(new ClipContext(to, from, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player));
                    // A wall that cannot be hit from the far side has no measurable thickness and
                    // is skipped.
                    if (back.getType() == HitResult.Type.MISS) continue;
                    double in = axis.choose(hit.getLocation().x, hit.getLocation().y, hit.getLocation().z);
                    double out = axis.choose(back.getLocation().x, back.getLocation().y, back.getLocation().z);
                    double thickness = Math.abs(out - in);
                    if (thickness > MAX_THICKNESS) continue;
                    // Thickness is weighted four times against squared offset. A central wall
                    // 0.125 thick scores 0.5, the same as a wall 0.0625 thick whose offset is 0.5
                    // (0.25 + 0.25).
                    double score = thickness * 4.0 + off;
                    if (score < bestThin) {
                        bestThin = score;
                        thin = passage(axis, (in + out) * 0.5, side, y, dir, (float) (thickness * 0.5));
                    }
                }
            }
        }
        // Any gap beats any thin wall, whatever their scores.
        Passage through = gap != null ? gap : thin;
        if (through == null) return null;
        Vec3 feet = landing(player, through, sideAxis, sideCenter, feetY);
        return feet != null ? new Squeeze(feet, through) : null;
    }

    /**
     * Where the player can stand past {@code through}, stepping further out a quarter block at a
     * time; {@code null} when nothing fits.
     */
    @Nullable
    private static Vec3 landing(Player player, Passage through, Direction.Axis sideAxis, double sideCenter,
            double feetY) {
        Direction dir = through.dir();
        Direction.Axis axis = dir.getAxis();
        int sign = dir.getAxisDirection().getStep();
        double half = Hitbox.width(player.getDimensions(Pose.STANDING)) * 0.5;
        // exit is the passage's far face: its center plus its depth, in the direction of travel.
        double exit = axis.choose(through.x(), through.y(), through.z()) + sign * through.depth();
        double gapSide = sideAxis.choose(through.x(), through.y(), through.z());
        // The body's line, the passage's line, then the middle of the passage's block.
        double[] sides = { sideCenter, gapSide, Math.floor(gapSide) + 0.5 };
        // The landing is tried 0, 0.25, 0.5 and 0.75 blocks beyond the first spot that clears the
        // exit by half a body width plus CLEARANCE.
        for (double past = 0.0; past <= 0.75; past += 0.25) {
            double along = exit + sign * (half + CLEARANCE + past);
            for (double side : sides) {
                // First the floor found below a block above the current feet, then the current height.
                Vec3 top = point(axis, along, side, feetY + 1.0);
                BlockHitResult floor = player.level().clip(new ClipContext(top, top.subtract(0.0, 4.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (floor.getType() != HitResult.Type.MISS) {
                    Vec3 feet = point(axis, along, side, floor.getLocation().y);
                    if (SwarmTransfer.isValid(player, feet)) return feet;
                }
                Vec3 sameHeight = point(axis, along, side, feetY);
                if (SwarmTransfer.isValid(player, sameHeight)) return sameHeight;
            }
        }
        return null;
    }

    /**
     * Server check of a squeeze transfer: the landing is close to the player, the passage is next
     * to the player's body and still goes through a partial block, and the landing fits.
     */
    public static boolean isValid(ServerPlayer player, Transfer transfer) {
        Passage passage = transfer.passage();
        if (passage == null) return false;
        Vec3 feet = transfer.pos();
        Vec3 pos = player.position();
        double dx = feet.x - pos.x;
        double dz = feet.z - pos.z;
        // The landing must be within 2.5 blocks horizontally of the player's position (6.25 is 2.5
        // squared) and within 3.5 blocks vertically.
        if (dx * dx + dz * dz > 6.25
                || Math.abs(feet.y - pos.y) > 3.5) return false;

        // The passage must be next to the player and its cell must still hold a partial obstacle.
        if (!player.getBoundingBox().inflate(1.5).contains(passage.pos())) return false;
        BlockPos cell = BlockPos.containing(passage.x(), passage.y(), passage.z());
        // The block may have changed since the client found the passage, so its cell is checked
        // again for a partial obstacle.
        if (obstacleExtent(player.level(), cell, passage.dir().getAxis()) == null) return false;

        return SwarmTransfer.isValid(player, feet);
    }

    /**
     * The [min, max] extent along {@code axis} of the partial obstacle in {@code cell}, or
     * {@code null} when there is none: the cell is a full block, or it is empty and the block below
     * does not reach up into it.
     */
    @Nullable
    private static double[] obstacleExtent(Level level, BlockPos cell, Direction.Axis axis) {
        VoxelShape shape = level.getBlockState(cell).getCollisionShape(level, cell);
        if (shape.isEmpty()) {
            // An empty cell can still be blocked by a taller-than-a-block shape below it.
            BlockPos below = cell.below();
            shape = level.getBlockState(below).getCollisionShape(level, below);
            // A shape taller than one block, rising above 1.0, reaches up into the empty cell
            // above it. In that case the lower block's shape stands in as the obstacle.
            if (shape.isEmpty() || shape.max(Direction.Axis.Y) <= 1.0) return null;
        }
        if (Block.isShapeFullBlock(shape)) return null;
        return new double[] { shape.min(axis), shape.max(axis) };
    }

    private static Passage passage(Direction.Axis axis, double along, double side, double y, Direction dir, float depth) {
        Vec3 p = point(axis, along, side, y);
        // Depth is at least 0.02, so a passage measured with zero thickness still has depth.
        return new Passage(p.x, p.y, p.z, dir, Math.max(depth, 0.02F));
    }

    // -- geometry ------------------------------------------------------------

    /** The first pixel center at or above {@code from}. */
    public static double gridStart(double from) {
        // Pixel centers sit at odd multiples of PIXEL / 2. From 0.1 this gives ceil(1.6 - 0.5) =
        // 2, and 2.5 * 0.0625 = 0.15625. From exactly 0.09375 it returns 0.09375.
        return (Math.ceil(from / PIXEL - 0.5) + 0.5) * PIXEL;
    }

    private static Vec3 point(Direction.Axis axis, double along, double side, double y) {
        // When travel is along X the side coordinate is Z, and when travel is along Z it is X.
        return axis == Direction.Axis.X ? new Vec3(along, y, side) : new Vec3(side, y, along);
    }

    private static BlockPos cell(Direction.Axis axis, int layer, double side, double y) {
        int s = Mth.floor(side);
        int h = Mth.floor(y);
        return axis == Direction.Axis.X ? new BlockPos(layer, h, s) : new BlockPos(s, h, layer);
    }

    private static double min(AABB box, Direction.Axis axis) {
        return axis.choose(box.minX, box.minY, box.minZ);
    }

    private static double max(AABB box, Direction.Axis axis) {
        return axis.choose(box.maxX, box.maxY, box.maxZ);
    }
}
