package fr.jallarex.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.PowerState;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Ходьба по воде: поверхность воды как опора, сидячая поза над водой, ныряние и всплытие.
 */
public final class WaterWalk {

	/** Скорость всплытия в воде. */
	public static final double RISE_SPEED = 0.16;

	public static final double BOAT_FLOAT_DEPTH = 0.366;

	public static final double PASSENGER_BELOW_BOAT = 0.4125;

	public static final float SEATED_EYE_HEIGHT = 0.8415F;
	public static final Hitbox BOAT_HITBOX = new Hitbox(0.6F, 0.9F, SEATED_EYE_HEIGHT);

	/** Насколько глубоко ищется вода под игроком. */
	public static final double BOAT_REACH = 2.0;

	/** Сидящие игроки, отдельно для клиента и сервера. */
	private static final Map<Player, Boolean> SEATED_CLIENT = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Separate maps keep client and server state apart when both run in one process. Weak keys let
	 * departed players be collected.
	 */
	private static final Map<Player, Boolean> SEATED_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

	private static Map<Player, Boolean> seated(Player player) {
		return player.level().isClientSide() ? SEATED_CLIENT : SEATED_SERVER;
	}

	/**
	 * Нырнувшие игроки, отдельно для клиента и сервера: пока значение {@code true}, по воде не ходят.
	 */
	private static final Map<Player, Boolean> DIVE_CLIENT = Collections.synchronizedMap(new WeakHashMap<>());
	private static final Map<Player, Boolean> DIVE_SERVER = Collections.synchronizedMap(new WeakHashMap<>());

	private static Map<Player, Boolean> dive(Player player) {
		return player.level().isClientSide() ? DIVE_CLIENT : DIVE_SERVER;
	}

	/** Формы поверхности воды по высоте в 1/144 блока. */
	private static final ConcurrentHashMap<Integer, VoxelShape> SURFACES = new ConcurrentHashMap<>();

	private WaterWalk() {}

	/**
	 * Ходит ли игрок по воде сейчас: может и не нырнул.
	 */
	public static boolean walksOnWater(Player player) {
		// A missing entry counts as not diving.
		return mayWalkOnWater(player) && dive(player).get(player) != Boolean.TRUE;
	}

	/**
	 * Все условия ходьбы по воде, кроме ныряния.
	 */
	private static boolean mayWalkOnWater(Player player) {
		if (player.isSpectator()) return false;
		PowerState s = PowerHitbox.stateOf(player);
		return s != null
				&& s.swarm()
				&& s.mob() == null
				&& s.disguise() == null
				&& s.transfer() == null
				&& !s.climb()
				&& Abilities.allows(player, Ability.BOAT);
	}

	/**
	 * Коллизия воды для игрока, идущего по ней: поверхность на высоте воды, добавленная к
	 * собственной форме блока, если игрок над ней; иначе {@code null}.
	 */
	@Nullable
	public static VoxelShape surfaceShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, VoxelShape own) {
		if (!(context instanceof EntityCollisionContext ecc)) return null;
		if (!(ecc.getEntity() instanceof Player player)) return null;
		FluidState fluid = state.getFluidState();
		if (fluid.isEmpty() || !fluid.is(FluidTags.WATER)) return null;
		if (!walksOnWater(player)) return null;
		float h = fluid.getHeight(level, pos);
		if (h <= 0.0F) return null;
		// The height is rounded to 1/144 steps, and one shape is cached per step. For example, a
		// height of 0.5 gives key 72 and a box 72/144 tall.
		VoxelShape surface = SURFACES.computeIfAbsent(Math.round(h * 144.0F),
				i -> Shapes.box(0.0, 0.0, 0.0, 1.0, i / 144.0, 1.0));
		// The surface is solid only while the player is above it. From below, the water stays
		// passable.
		if (!context.isAbove(surface, pos, false)) return null;
		return own.isEmpty() ? surface : Shapes.or(own, surface);
	}

	/**
	 * Высота поверхности воды под {@code (x, y, z)}, не глубже {@code reach} и не выше {@code y};
	 * {@code NaN}, если раньше встречена другая жидкость или твёрдый блок.
	 */
	public static double surfaceBelow(BlockGetter level, double x, double y, double z, double reach) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The 0.01 tolerance catches a player standing right at a block boundary. At y 63.995 the
		// scan starts at block 64.
		int floor = (int) Math.floor(y + 0.01);
		// Blocks are scanned from floor down to floor(y - reach) inclusive. At y 64.5 with reach
		// 2, that is blocks 64, 63 and 62.
		for (int by = floor, min = (int) Math.floor(y - reach); by >= min; by--) {
			pos.set(Math.floor(x), by, Math.floor(z));
			FluidState fluid = level.getFluidState(pos);
			if (!fluid.isEmpty()) {
				if (!fluid.is(FluidTags.WATER)) return Double.NaN;
				double s = by + fluid.getHeight(level, pos);
				// A surface above the player's feet gives NaN, because the player is in the water.
				return s <= y + 0.01 ? s : Double.NaN;
			}
			// Any collision shape before water stops the search.
			if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return Double.NaN;
		}
		return Double.NaN;
	}

	public static boolean isSeated(Player player) {
		return seated(player).containsKey(player);
	}

	/** Садиться, когда игрок идёт по воде над ней, а не в ней и не верхом. */
	private static boolean wantsSeat(Player player) {
		if (!walksOnWater(player)) return false;
		if (player.isInWater()) return false;
		if (player.isPassenger()) return false;
		PowerState s = PowerHitbox.stateOf(player);
		// walksOnWater already required a non-null state.
		if (s.cube()) return false;
		if (!Abilities.allows(player, Ability.BOAT)) return false;
		return !Double.isNaN(surfaceBelow(player.level(), player.getX(), player.getY(), player.getZ(), BOAT_REACH));
	}

	public static void seat(Player player) {
		if (isSeated(player)) return;
		seated(player).put(player, Boolean.TRUE);
		player.refreshDimensions();
	}

	public static void unseat(Player player) {
		if (seated(player).remove(player) != null) player.refreshDimensions();
	}

	/**
	 * Поверхность воды рядом с точкой: из воды поднимаемся до верха столба (не больше 4 блоков),
	 * иначе ищем ниже через {@link #surfaceBelow}.
	 */
	public static double surfaceNear(BlockGetter level, double x, double y, double z, double reachDown) {
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Math.floor(x), Math.floor(y), Math.floor(z));
		if (!level.getFluidState(pos).is(FluidTags.WATER)) {
			return surfaceBelow(level, x, y, z, reachDown);
		}
		// The scan climbs at most 4 blocks. The result is the top water block's Y plus its fluid
		// height.
		for (int i = 0; i < 4 && level.getFluidState(pos.above()).is(FluidTags.WATER); i++) {
			pos.move(0, 1, 0);
		}
		return pos.getY() + level.getFluidState(pos).getHeight(level, pos);
	}

	/**
	 * Садит или поднимает игрока; встаёт он только если есть место развернуться.
	 */
	private static void updateSeat(Player player) {
		boolean seated = isSeated(player);
		boolean want = wantsSeat(player);
		// Dimensions are refreshed only when the seated state really changes.
		if (want == seated) return;
		if (want) {
			seated(player).put(player, Boolean.TRUE);
		} else {
			seated(player).remove(player);
			// The entry is removed before the room check and put back if there is no room. The
			// player then stays seated with unchanged dimensions.
			if (!PowerHitbox.hasRoomToUnfold(player)) {
				seated(player).put(player, Boolean.TRUE);
				return;
			}
		}
		player.refreshDimensions();
	}

	/**
	 * В воде локальный игрок, идущий по воде, поднимается не медленнее {@link #RISE_SPEED};
	 * более быстрый подъём не гасится.
	 */
	public static void onPlayerTickStart(Player player) {
		// The dive state is updated first because wantsSeat reads walksOnWater, which depends on
		// it.
		updateDive(player);
		updateSeat(player);
		// Only the local player's motion is changed here.
		if (!player.isLocalPlayer() || !player.isInWater() || !walksOnWater(player)) return;

		Vec3 motion = player.getDeltaMovement();
		// Motion is only raised, never lowered.
		if (motion.y < RISE_SPEED) {
			player.setDeltaMovement(motion.x, RISE_SPEED, motion.z);
		}
	}

	/**
	 * Ныряние: при первой проверке игрок считается нырнувшим, если он в воде без Shift;
	 * нырок кончается вне воды на земле или вдали от воды.
	 */
	private static void updateDive(Player player) {
		Map<Player, Boolean> dive = dive(player);
		// Losing the walk conditions clears the entry, so the first-check rule applies again
		// later.
		if (!mayWalkOnWater(player)) {
			dive.remove(player);
			return;
		}
		Boolean was = dive.get(player);
		if (was == null) {
			// On the first check, a player in water without Shift counts as diving, so the surface
			// does not push them up.
			dive.put(player, player.isInWater() && !player.isShiftKeyDown());
			return;
		}
		// A dive ends only out of water, either on the ground or with no water surface within
		// BOAT_REACH below.
		if (was && !player.isInWater()
				&& (player.onGround()
					|| Double.isNaN(surfaceBelow(player.level(), player.getX(), player.getY(), player.getZ(), BOAT_REACH)))) {
			dive.put(player, Boolean.FALSE);
		}
	}

	/**
	 * Без урона от падения на воду для идущего по ней игрока.
	 */
	public static float fallMultiplier(Object entity, float multiplier) {
		if (entity instanceof Player player && walksOnWater(player)) {
			// The multiplier is zero only when the block under the feet is water.
			return player.level().getFluidState(player.getOnPos()).is(FluidTags.WATER) ? 0.0F : multiplier;
		}
		return multiplier;
	}
}
