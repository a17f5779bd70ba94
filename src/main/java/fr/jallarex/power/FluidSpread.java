package fr.jallarex.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Replays vanilla ticking water from the moment it starts to flow, into
 * the set of cells it reaches. The rules mirror {@code FlowingFluid}:
 * the same gap-finding lookahead picks the slope that runs off fastest,
 * liquid falls before it spreads, and two source blocks next to a solid
 * one fill in between.
 *
 * <p>It runs against a {@link BlockGetter}, with its own edits kept
 * apart from it, so the level itself is never changed.
 */
public final class FluidSpread {
    /** Steps it simulates through, like water ticks in the world. */
    private static final int MAX_STEPS = 40;
    /** The most cells it will touch, for when the ground slopes forever. */
    private static final int MAX_CELLS = 1500;
    /** Levels below the source it still sends water down. */
    private static final int MAX_DROP = 32;

    private final BlockGetter level;
    private final Rules rules;
    private final FlowingFluid fluid;
    private final BlockPos source;

    /** The per-fluid knobs that make fluids spread differently. */
    public record Rules(FlowingFluid fluid, int dropOff, int slopeFindDistance,
                        boolean sourceConversion) {
        public static Rules water() {
            // For water the source has amount 8 and each sideways cell loses 1, so on flat ground
            // it reaches 7 cells out, with amounts 7 down to 1. The lookahead checks up to 4 steps
            // along each side way.
            return new Rules(Fluids.WATER, 1, 4, true);
        }
    }

    /** One cell the fluid reaches, and the step it first gets there. */
    public record Cell(BlockPos pos, FluidState state, int step) {
    }

    /** Cells the simulation has changed, which are read back instead of the level. */
    private final Map<BlockPos, FluidState> changed = new HashMap<>();
    /** The first step each cell was wet. */
    private final Map<BlockPos, Integer> firstStep = new LinkedHashMap<>();
    /** Cells whose neighbourhood changed and must be checked next step. */
    private Set<BlockPos> scheduled = new LinkedHashSet<>();
    private int step;

    private FluidSpread(BlockGetter level, BlockPos source, Rules rules) {
        this.level = level;
        this.rules = rules;
        this.fluid = rules.fluid();
        // The position is stored as an immutable copy, so a mutable position passed in and moved
        // later does not shift the source.
        this.source = source.immutable();
    }

    /**
     * The cells the given block's fluid reaches, closest in tick-time first.
     * Spread is predicted from the moment the fluid is placed.
     */
    public static List<Cell> predict(BlockGetter level, BlockPos source, Rules rules) {
        // Each call builds a fresh instance, because the edits, first steps and queue belong to
        // one prediction only.
        FluidSpread fs = new FluidSpread(level, source, rules);
        fs.run();
        return fs.cells();
    }

    private void run() {
        // The source that pours the water is treated as having just been
        // placed.
        set(source, fluid.getSource(false));
        // The cell limit is only checked between steps, so one busy step can take the count of
        // changed cells past MAX_CELLS.
        while (step < MAX_STEPS && !scheduled.isEmpty() && changed.size() < MAX_CELLS) {
            step++;
            // Swapping in a new set means cells woken during this step wait for the next one, so
            // flow advances one ring per step. It also keeps the set being iterated from growing
            // mid-loop.
            Set<BlockPos> due = scheduled;
            scheduled = new LinkedHashSet<>();
            for (BlockPos pos : due) {
                tick(pos);
            }
        }
    }

    private List<Cell> cells() {
        List<Cell> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Integer> e : firstStep.entrySet()) {
            // A cell can get wet and later dry out, so each one is reported with the fluid it
            // holds at the end, and cells left empty are dropped.
            FluidState fluidState = fluidAt(e.getKey());
            if (fluidState.getType().isSame(fluid)) {
                out.add(new Cell(e.getKey(), fluidState, e.getValue()));
            }
        }
        // Cells first wet on the same step come out nearest-first by squared distance. Ties beyond
        // that keep the order they were first wet in, since the sort is stable.
        out.sort(Comparator.comparingInt(Cell::step)
                .thenComparingDouble(c -> c.pos().distSqr(source)));
        return out;
    }

    /** The block state a cell holds, with the simulation's own edits applied. */
    private BlockState state(BlockPos pos) {
        FluidState fluidState = changed.get(pos);
        if (fluidState == null) {
            return level.getBlockState(pos);
        }
        // A cell the simulation wrote reads back as a bare liquid block, or as air once emptied,
        // whatever the level holds there.
        return fluidState.isEmpty() ? Blocks.AIR.defaultBlockState() : fluidState.createLegacyBlock();
    }

    private FluidState fluidAt(BlockPos pos) {
        return state(pos).getFluidState();
    }

    /** Writes a cell the way a fluid state change would, waking its neighbourhood. */
    private void set(BlockPos pos, FluidState fluidState) {
        BlockPos immutable = pos.immutable();
        changed.put(immutable, fluidState);
        if (!fluidState.isEmpty()) {
            // The earliest step is kept. Writing empty does not remove a cell from firstStep,
            // which is why cells() filters.
            firstStep.putIfAbsent(immutable, step);
        }
        // The cell itself and every neighbour holding this fluid are
        // checked next step.
        scheduled.add(immutable);
        for (Direction direction : Direction.values()) {
            BlockPos neighbour = immutable.relative(direction);
            // This check runs after the write, so it reads the overlay and sees the new state.
            if (fluidAt(neighbour).getType().isSame(fluid)) {
                scheduled.add(neighbour);
            }
        }
    }

    /** One fluid queue entry, as the world ticks it. */
    private void tick(BlockPos pos) {
        FluidState current = fluidAt(pos);
        // Cells that dried out, or never took this fluid, are queued but do nothing.
        if (!current.getType().isSame(fluid)) {
            return;
        }
        // A source never recomputes its own level. A flowing cell does, and can turn empty, in
        // which case spread() returns straight away.
        if (!current.isSource()) {
            FluidState next = newLiquid(pos, state(pos));
            if (!next.equals(current)) {
                set(pos, next);
                current = next;
            }
        }
        spread(pos, current);
    }

    /** Falls down if it can, otherwise runs off along the quickest slope. */
    private void spread(BlockPos pos, FluidState fluidState) {
        if (fluidState.isEmpty()) {
            return;
        }
        BlockState state = state(pos);
        BlockPos below = pos.below();
        BlockState belowState = state(below);
        FluidState nextBelow = newLiquid(below, belowState);
        // Falling is cut off 32 levels under the source. For a source at y=64, water reaches y=32
        // and stops there. It does not run sideways either, because the open hole below still
        // blocks the side spread.
        if (below.getY() >= source.getY() - MAX_DROP
                && canSpreadTo(pos, state, Direction.DOWN, below, belowState, nextBelow.getType())) {
            spreadTo(below, belowState, nextBelow);
            // With three or more source blocks beside it, falling water
            // also runs off to the sides.
            if (sourceNeighbourCount(pos) >= 3) {
                spreadToSides(pos, fluidState, state);
            }
        } else if (fluidState.isSource() || !isHole(pos, state, below, belowState)) {
            spreadToSides(pos, fluidState, state);
        }
    }

    /** Spreads to the side ways that slope down toward the nearest drop. */
    private void spreadToSides(BlockPos pos, FluidState fluidState, BlockState state) {
        // Falling water spreads sideways as if it had amount 7. Otherwise a cell at amount 1 with
        // drop-off 1 gives 0 and stops, which is what makes the edge of a pool.
        int amount = fluidState.getValue(FlowingFluid.FALLING) ? 7 : fluidState.getAmount() - rules.dropOff();
        if (amount <= 0) {
            return;
        }
        Map<Direction, FluidState> directions = spreadDirections(pos, state);
        for (Map.Entry<Direction, FluidState> entry : directions.entrySet()) {
            BlockPos neighbour = pos.relative(entry.getKey());
            BlockState neighbourState = state(neighbour);
            if (canSpreadTo(pos, state, entry.getKey(), neighbour, neighbourState, entry.getValue().getType())) {
                spreadTo(neighbour, neighbourState, entry.getValue());
            }
        }
    }

    private void spreadTo(BlockPos pos, BlockState state, FluidState fluidState) {
        // Blocks that hold liquid themselves are left as they are.
        if (state.getBlock() instanceof LiquidBlockContainer) {
            return;
        }
        set(pos, fluidState);
    }

    /**
     * Looks down each side way for the closest drop and keeps the ways that
     * find it quickest. Ways the fluid cannot pass into are not candidates
     * at all.
     */
    private Map<Direction, FluidState> spreadDirections(BlockPos pos, BlockState state) {
        // 1000 is larger than any distance the lookahead can return. If no side way can be passed,
        // the result is empty.
        int best = 1000;
        Map<Direction, FluidState> result = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(direction);
            BlockState neighbourState = state(neighbour);
            FluidState nextFluid = newLiquid(neighbour, neighbourState);
            if (!canPassThrough(pos, state, direction, neighbour, neighbourState, nextFluid.getType())) {
                continue;
            }
            // A way with a hole right beneath it counts as 0. Otherwise the search starts at 1 and
            // never turns back toward this cell.
            int distance = isHole(neighbour, neighbourState, neighbour.below(), state(neighbour.below()))
                    ? 0 : slopeDistance(neighbour, 1, direction.getOpposite(), neighbourState);
            // A strictly closer way replaces the earlier ones, and an equal way joins them. When
            // no way finds a drop, every passable way stays at 1000, so the water spreads evenly
            // on flat ground.
            if (distance < best) {
                result.clear();
            }
            if (distance <= best) {
                result.put(direction, nextFluid);
                best = distance;
            }
        }
        return result;
    }

    /** How far along this way the drop is, no further than the slope lookahead. */
    private int slopeDistance(BlockPos pos, int distance, Direction from, BlockState state) {
        int best = 1000;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction == from) {
                continue;
            }
            BlockPos next = pos.relative(direction);
            BlockState nextState = state(next);
            // A cell can be passed if it could take the flowing fluid, whatever level would
            // actually form there.
            if (!canPassThrough(pos, state, direction, next, nextState, fluid.getFlowing())) {
                continue;
            }
            if (isHole(next, nextState, next.below(), state(next.below()))) {
                return distance;
            }
            if (distance < rules.slopeFindDistance()) {
                best = Math.min(best, slopeDistance(next, distance + 1, direction.getOpposite(), nextState));
            }
        }
        return best;
    }

    /** Whatever this cell should now hold, by the flow-level rules. */
    private FluidState newLiquid(BlockPos pos, BlockState state) {
        int maxAmount = 0;
        int sourceBlocks = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(direction);
            BlockState neighbourState = state(neighbour);
            FluidState neighbourFluid = neighbourState.getFluidState();
            // Neighbours holding another fluid, or sitting behind a shape that closes the shared
            // face, add neither sources nor amount.
            if (!neighbourFluid.getType().isSame(fluid)
                    || !canPassThroughWall(direction, pos, state, neighbour, neighbourState)) {
                continue;
            }
            if (neighbourFluid.isSource()) {
                sourceBlocks++;
            }
            maxAmount = Math.max(maxAmount, neighbourFluid.getAmount());
        }
        // Two sideways sources make a new source only above a solid block or above a source of
        // this fluid. Over air or flowing water the cell stays flowing.
        if (rules.sourceConversion() && sourceBlocks >= 2) {
            BlockState below = state(pos.below());
            FluidState belowFluid = below.getFluidState();
            if (below.isSolid() || isSourceOfThisFluid(belowFluid)) {
                return fluid.getSource(false);
            }
        }
        BlockPos above = pos.above();
        BlockState aboveState = state(above);
        FluidState aboveFluid = aboveState.getFluidState();
        // Fluid above makes this cell falling at amount 8, overriding whatever the side neighbours
        // give.
        if (!aboveFluid.isEmpty() && aboveFluid.getType().isSame(fluid)
                && canPassThroughWall(Direction.UP, pos, state, above, aboveState)) {
            return fluid.getFlowing(8, true);
        }
        int newAmount = maxAmount - rules.dropOff();
        // The highest neighbour less drop-off, so 7 becomes 6. A result of 0 or less empties the
        // cell.
        return newAmount <= 0 ? Fluids.EMPTY.defaultFluidState() : fluid.getFlowing(newAmount, false);
    }

    private boolean canSpreadTo(BlockPos fromPos, BlockState fromState, Direction direction,
                                BlockPos toPos, BlockState toState, Fluid fluid) {
        return toState.getFluidState().canBeReplacedWith(level, toPos, fluid, direction)
                && canPassThroughWall(direction, fromPos, fromState, toPos, toState)
                && canHoldFluid(toPos, toState, fluid);
    }

    private boolean canPassThrough(BlockPos fromPos, BlockState fromState, Direction direction,
                                   BlockPos toPos, BlockState toState, Fluid fluid) {
        // A source of this fluid blocks the way. Flowing water of it does not.
        return !isSourceOfThisFluid(toState.getFluidState())
                && canPassThroughWall(direction, fromPos, fromState, toPos, toState)
                && canHoldFluid(toPos, toState, fluid);
    }

    /** Whether the cell below is open to the fluid, as a way toward a drop. */
    private boolean isHole(BlockPos fromPos, BlockState fromState, BlockPos toPos, BlockState toState) {
        if (!canPassThroughWall(Direction.DOWN, fromPos, fromState, toPos, toState)) {
            return false;
        }
        // A drop needs an open face below, and a cell there that already holds this fluid or could
        // take it.
        return toState.getFluidState().getType().isSame(fluid) || canHoldFluid(toPos, toState, fluid.getFlowing());
    }

    private int sourceNeighbourCount(BlockPos pos) {
        int count = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (isSourceOfThisFluid(fluidAt(pos.relative(direction)))) {
                count++;
            }
        }
        return count;
    }

    private boolean isSourceOfThisFluid(FluidState fluidState) {
        return fluidState.getType().isSame(fluid) && fluidState.isSource();
    }

    private boolean canPassThroughWall(Direction direction, BlockPos fromPos, BlockState fromState,
                                       BlockPos toPos, BlockState toState) {
        VoxelShape fromCollision = fromState.getCollisionShape(level, fromPos);
        VoxelShape toCollision = toState.getCollisionShape(level, toPos);
        // The way is blocked when the two collision shapes together close the shared face.
        return !Shapes.mergedFaceOccludes(fromCollision, toCollision, direction);
    }

    private boolean canHoldFluid(BlockPos pos, BlockState state, Fluid fluid) {
        if (state.getBlock() instanceof LiquidBlockContainer container) {
            return container.canPlaceLiquid(null, level, pos, state, fluid);
        }
        // Anything that is not a liquid container only counts when it is air or carries the
        // WASHED_AWAY_BY_FLUIDS tag.
        return state.isAir() || state.is(BlockTags.WASHED_AWAY_BY_FLUIDS);
    }
}
