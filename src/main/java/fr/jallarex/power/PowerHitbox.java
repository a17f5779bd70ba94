package fr.jallarex.power;

import fr.jallarex.network.PowerState;
import fr.jallarex.server.ServerPowerStates;

import java.util.function.Function;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which collision box and pose to force on a player, from their power state.
 */
public final class PowerHitbox {

	/** Cube size in blocks. */
	public static final float CUBE_SIZE = 0.9f;

	/** Eye height of that cube. */
	public static final float CUBE_EYE_HEIGHT = 0.75f;

	public static final Hitbox CUBE_HITBOX = new Hitbox(CUBE_SIZE, CUBE_SIZE, CUBE_EYE_HEIGHT);

	/**
	 * A block-mimic's box so the player stands flush on the ground.
	 */
	public static final Hitbox BLOCK_HITBOX = new Hitbox(1.0f, 1.0f, 0.5f);

	/** Client-side state source; returns no state until the client sets one. */
	private static Function<Player, PowerState> clientState = player -> null;

	private PowerHitbox() {
	}

	/** Sets the lookup used for players on the client side. */
	public static void setClientState(Function<Player, PowerState> state) {
		clientState = state;
	}

	/**
	 * The power state of {@code player}, read from the side it runs on: the server map on the logical
	 * server, the client lookup on the client. {@code null} when there is none.
	 */
	@Nullable
	public static PowerState stateOf(Player player) {
		// Each side reads only its own source, so server code never sees the client lookup.
		return player.level().isClientSide()
				? clientState.apply(player)
				: ServerPowerStates.get(player);
	}

	/**
	 * Whether the player would fit in the vanilla crouching box right where they stand.
	 */
	public static boolean hasRoomToUnfold(Player player) {
		// The vanilla crouching box is used, not the forced one. The 1e-7 shrink keeps faces that
		// only touch a block from counting as a collision.
		return player.level().noCollision(player,
				vanillaDimensions(player, Pose.CROUCHING).makeBoundingBox(player.position()).deflate(1.0E-7));
	}

	/** The player's vanilla dimensions in {@code pose}, for the spots where a custom hitbox must not be used. */
	public static EntityDimensions vanillaDimensions(Player player, Pose pose) {
		// Calls the default dimensions directly, so no forced hitbox applies here.
		return player.getDefaultDimensions(pose);
	}

	/**
	 * Whether {@code hitbox}, placed at the player's position, would stay clear of collisions.
	 */
	public static boolean fits(Player player, Hitbox hitbox) {
		return player.level().noCollision(player, hitbox.box(player.position()).deflate(1.0E-7));
	}

	/**
	 * The forced hitbox for {@code player}, or {@code null} when nothing overrides the vanilla one.
	 */
	@Nullable
	public static Hitbox forcedSize(Player player) {
		// Overrides are checked in priority order and the first match wins: copied mob, block
		// disguise, wall climb, smother, cube, then the water seat. Reordering them changes which
		// box a player gets when several apply.
		PowerState state = stateOf(player);
		if (state == null) return null;
		// A mimic takes the copied creature's hitbox.
		if (state.mob() != null) return state.mob().hitbox();
		// A block-mimic takes a full block.
		if (state.disguise() != null) return BLOCK_HITBOX;

		if (WallClimb.isClimbing(state) && !player.isSpectator()) return WallClimb.HITBOX;

		Hitbox smother = SwarmSmother.hitbox(player);
		if (smother != null) return smother;

		if (state.cube()) return CUBE_HITBOX;

		// Seated on water: the boat-sized box.
		if (WaterWalk.isSeated(player)) return WaterWalk.BOAT_HITBOX;
		return null;
	}

	/**
	 * The pose to force: standing while mimicking a mob or climbing a wall, otherwise {@code null}.
	 */
	@Nullable
	public static Pose forcedPose(Player player) {
		PowerState state = stateOf(player);
		// A cube, block disguise or water seat keeps the vanilla pose; only a copied mob or
		// climbing forces standing.
		return state != null && (state.mob() != null || WallClimb.isClimbing(state)) ? Pose.STANDING : null;
	}
}
