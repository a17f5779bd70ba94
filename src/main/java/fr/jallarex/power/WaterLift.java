package fr.jallarex.power;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Взятие и выливание воды группами клеток.
 */
public final class WaterLift {

	/** Наибольшее число клеток, взятых за один раз. */
	public static final int MAX_CELLS = 16;

	/** Число клеток по умолчанию. */
	public static final int DEFAULT_CELLS = 4;

	/** Радиус выбора источников вокруг первой клетки. */
	private static final int SELECT_RADIUS = 8;

	/** Горизонтальный радиус и глубина растекания при выливании. */
	private static final int POUR_RADIUS = 6;

	/** Насколько глубоко точка выливания опускается вниз. */
	private static final int POUR_DROP = 32;

	private WaterLift() {}

	/**
	 * Стоячий источник воды.
	 */
	public static boolean isSource(BlockGetter level, BlockPos pos) {
		var state = level.getBlockState(pos);
		var fluid = state.getFluidState();
		return state.getBlock() instanceof LiquidBlock && fluid.isSource() && fluid.getType().isSame(Fluids.WATER);
	}

	/**
	 * Выбирает от {@code start} до {@code amount} источников воды (включая {@code start}),
	 * расширяясь по соседним клеткам: сначала выше, затем ближе к {@code start}; не дальше
	 * {@link #SELECT_RADIUS} блоков.
	 */
	public static List<BlockPos> select(BlockGetter level, BlockPos start, int amount) {
		List<BlockPos> result = new ArrayList<>();
		if (!isSource(level, start)) return result;

		// Higher cells come first because Y is negated; ties go to the cell nearer start. Start is
		// always the first cell returned.
		var order = Comparator.comparingInt((BlockPos p) -> -p.getY())
				.thenComparingDouble(p -> p.distSqr(start));
		PriorityQueue<BlockPos> queue = new PriorityQueue<>(order);
		Set<BlockPos> seen = new HashSet<>();
		queue.add(start);
		seen.add(start);

		// An amount of zero or less returns an empty list even when start is a source.
		while (!queue.isEmpty() && result.size() < amount) {
			BlockPos at = queue.poll();
			result.add(at);
			for (var dir : Direction.values()) {
				BlockPos next = at.relative(dir);
				// The radius test uses squared block distance from start against 64. For example,
				// (8,0,0) is kept and (8,1,0), at 65, is skipped.
				if (next.distSqr(start) > SELECT_RADIUS * SELECT_RADIUS) continue;
				// Cells are marked seen before the source test, so each cell, source or not, is
				// read at most once.
				if (seen.add(next) && isSource(level, next)) queue.add(next);
			}
		}
		return result;
	}

	/**
	 * Клетки для выливания до {@code amount} блоков воды: сначала точка опускается от
	 * {@code start} не глубже {@link #POUR_DROP} блоков, затем клетки заполняются снизу вверх
	 * и от колонны наружу в пределах {@link #POUR_RADIUS}.
	 */
	public static List<BlockPos> pourCells(Level level, BlockPos start, int amount) {
		List<BlockPos> result = new ArrayList<>();
		if (!fillable(level, start)) return result;

		BlockPos seedColumn = start;
		// The column sinks while the cell below is fillable, by at most 32 steps, so pouring over
		// a drop fills from its bottom.
		for (int i = 0; i < POUR_DROP && fillable(level, seedColumn.below()); i++) {
			seedColumn = seedColumn.below();
		}
		final BlockPos from = seedColumn;

		// Сначала нижние клетки, затем ближние к колонне.
		var order = Comparator.comparingInt(Vec3i::getY)
				.thenComparingDouble(p -> (double) (p.getX() - from.getX()) * (p.getX() - from.getX())
						+ (double) (p.getZ() - from.getZ()) * (p.getZ() - from.getZ()));
		PriorityQueue<BlockPos> queue = new PriorityQueue<>(order);
		Set<BlockPos> seen = new HashSet<>();
		queue.add(from);
		seen.add(from);

		while (!queue.isEmpty() && result.size() < amount) {
			BlockPos at = queue.poll();
			result.add(at);
			for (var dir : Direction.values()) {
				BlockPos next = at.relative(dir);
				int dx = next.getX() - from.getX();
				int dz = next.getZ() - from.getZ();
				// The horizontal disc is squared, 36 at most. For example, (6,0) is kept and
				// (5,4), at 41, is skipped.
				if (dx * dx + dz * dz > POUR_RADIUS * POUR_RADIUS) continue;
				// Cells deeper than 6 below the seed are skipped. Upward growth is limited only by
				// amount and fillability.
				if (next.getY() < from.getY() - POUR_RADIUS) continue;
				if (seen.add(next) && fillable(level, next)) queue.add(next);
			}
		}
		return result;
	}

	/**
	 * Воздух, текущая вода или блок без жидкости, который вода может заменить.
	 */
	public static boolean fillable(Level level, BlockPos pos) {
		if (!level.isInWorldBounds(pos)) return false;
		var state = level.getBlockState(pos);
		if (state.isAir()) return true;
		var fluid = state.getFluidState();
		if (state.getBlock() instanceof LiquidBlock)
			return !fluid.isSource() && fluid.getType().isSame(Fluids.WATER);
		// Blocks that hold fluid, such as waterlogged ones, are excluded.
		return fluid.isEmpty() && state.canBeReplaced(Fluids.WATER);
	}

	/**
	 * Убирает источники из {@code cells}, которые загружены, в пределах {@code reach} от глаз
	 * игрока и которые ему позволено взять, но не больше {@link #MAX_CELLS}. Возвращает взятые клетки.
	 */
	static List<BlockPos> lift(ServerPlayer player, List<BlockPos> cells, double reach) {
		ServerLevel level = player.level();
		List<BlockPos> taken = new ArrayList<>();
		for (BlockPos pos : cells) {
			if (taken.size() >= MAX_CELLS) break;
			// The loaded check comes before any block read at that cell.
			if (!level.isLoaded(pos) || !isSource(level, pos)) continue;
			if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > reach * reach) continue;
			if (!BuildGuard.mayTake(player, pos, level.getBlockState(pos))) continue;
			// Stored immutable because the incoming positions may be mutable.
			taken.add(pos.immutable());
		}
		// Every cell passes all checks before any is removed.
		for (BlockPos pos : taken) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
		if (!taken.isEmpty()) {
			level.playSound(null, taken.get(0), SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1f, 0.8f);
		}
		return taken;
	}

	/**
	 * Выливает воду в клетки из {@link #pourCells}, соблюдая права игрока, если он задан;
	 * заменённые блоки выпадают предметами. Возвращает число залитых клеток.
	 */
	static int pour(ServerLevel level, BlockPos start, int amount, @Nullable ServerPlayer player) {
		List<BlockPos> cells = pourCells(level, start, amount);
		BlockState water = Fluids.WATER.getSource(false).createLegacyBlock();
		int poured = 0;
		for (BlockPos pos : cells) {
			// The old state is kept so a refused placement can be undone.
			BlockState was = level.getBlockState(pos);
			// A null player skips every permission check.
			if (player != null && !BuildGuard.mayPut(player, pos)) continue;
			level.setBlock(pos, water, Block.UPDATE_ALL);
			// The guard is asked after placing. On refusal the old block returns with no drops.
			if (player != null && !BuildGuard.keepPlaced(player, pos, water)) {
				level.setBlock(pos, was, Block.UPDATE_ALL);
				continue;
			}
			// Air and liquids drop nothing. Replaced flowing water yields no items.
			if (!was.isAir() && !(was.getBlock() instanceof LiquidBlock)) {
				Block.dropResources(was, level, pos);
			}
			// Only kept cells are counted, and the sound plays once, at the first one.
			if (poured++ == 0) {
				level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1f, 0.8f);
			}
		}
		return poured;
	}
}
