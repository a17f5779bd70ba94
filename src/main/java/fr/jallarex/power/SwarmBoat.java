package fr.jallarex.power;

import fr.jallarex.network.PowerState;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A hidden, silent boat that carries a player on water while their power state asks for one.
 */
public final class SwarmBoat {
	/** How far below the player's feet the boat is placed. */
	public static final double BOAT_BELOW_FEET = 0.366;

	/** The boat each mounted player owns. */
	private static final Map<UUID, Boat> BOATS = new HashMap<>();

	/** Every boat the mod spawned; only its owner may mount it (see {@link #mayMount}). */
	private static final Set<Entity> OWNED = Collections.newSetFromMap(new IdentityHashMap<>());

	private SwarmBoat() {
	}

	/**
	 * Whether {@code vehicle} is a swarm boat. On the server it must be one the mod spawned; on the
	 * client it must be a silent boat that is empty or carries a swarming player.
	 */
	public static boolean isSwarmBoat(Entity vehicle) {
		if (!(vehicle instanceof Boat boat)) return false;
		// Only the server knows which boats the mod spawned. The client goes by the silent flag
		// and the rider.
		if (!vehicle.level().isClientSide()) return OWNED.contains(vehicle);
		if (!boat.isSilent()) return false;
		Entity rider = boat.getFirstPassenger();
		// An empty silent boat counts as a swarm boat on the client.
		if (rider == null) return true;
		PowerState state = rider instanceof Player player ? PowerHitbox.stateOf(player) : null;
		return state != null && state.swarm();
	}

	/** Whether {@code player} is currently riding a swarm boat. */
	public static boolean rides(Player player) {
		Entity vehicle = player.getVehicle();
		return vehicle != null && isSwarmBoat(vehicle);
	}

	/**
	 * Runs the swarm-boat lifecycle once per tick, after the player's own tick: drops a boat that
	 * is gone or no longer needed, and boards a new one when asked for.
	 */
	public static void onPlayerTickEnd(ServerPlayer player) {
		Boat boat = BOATS.get(player.getUUID());
		// The boat was removed or the player no longer rides it: forget it.
		if (boat != null && (boat.isRemoved() || player.getVehicle() != boat)) {
			remove(player);
			boat = null;
		}

		PowerState state = PowerHitbox.stateOf(player);
		if (boat != null) {
			// When leaving water the player is dismounted without being set down or seated.
			if (!WaterWalk.walksOnWater(player)) {
				player.stopRiding();
				remove(player);
			} else if (state == null || !state.boat()) {
				// Boat no longer wanted: set the player down on the water surface and seat them.
				double surface = WaterWalk.surfaceNear(
						player.level(), player.getX(), player.getY(), player.getZ(), WaterWalk.BOAT_REACH);
				// Without a surface nearby, this undoes the offset board() applied below the feet.
				if (Double.isNaN(surface)) surface = boat.getY() + SwarmBoat.BOAT_BELOW_FEET;
				player.stopRiding();
				player.setPos(player.getX(), surface, player.getZ());
				WaterWalk.seat(player);
				remove(player);
			}
			// Returning here means a boat dropped this tick is never replaced until the next tick.
			return;
		}

		// Board a boat when the state asks for one and the player is seated on the water.
		if (state != null && state.boat() && WaterWalk.isSeated(player)
				&& player.onGround() && !player.isPassenger()) {
			board(player);
		}
	}

	/**
	 * Spawns a boat under the player and mounts them on it.
	 */
	private static void board(ServerPlayer player) {
		Level level = player.level();
		Boat boat = newBoat(level, player.getX(), player.getY() - BOAT_BELOW_FEET, player.getZ());
		if (boat == null) return;
		boat.setYRot(player.yBodyRot);
		boat.yRotO = player.yBodyRot;
		// Silence also marks the boat as a swarm boat on the client.
		boat.setSilent(true);
		// Never spawn the boat inside blocks.
		if (level.getBlockCollisions(boat, boat.getBoundingBox()).iterator().hasNext()) return;
		if (!level.addFreshEntity(boat)) return;
		// It must be registered before startRiding, because mayMount lets only the player mapped
		// to this boat mount it.
		BOATS.put(player.getUUID(), boat);
		OWNED.add(boat);
		WaterWalk.unseat(player);
		// A failed mount discards the boat at once.
		if (!player.startRiding(boat, true, true)) remove(player);
	}

	/**
	 * Builds an invulnerable oak boat at the given position, without adding it to the level.
	 */
	@Nullable
	private static Boat newBoat(Level level, double x, double y, double z) {
		Boat boat = EntityTypes.OAK_BOAT.create(level, EntitySpawnReason.TRIGGERED);
		if (boat == null) return null;
		boat.setPos(x, y, z);
		boat.xo = x;
		boat.yo = y;
		boat.zo = z;
		boat.setPermanentlyInvulnerable(true);
		return boat;
	}

	/** Despawns a player's swarm boat. Safe to call repeatedly. */
	private static void remove(Player player) {
		// Removing from the map first is what makes repeat calls no-ops.
		Boat boat = BOATS.remove(player.getUUID());
		if (boat == null) return;
		OWNED.remove(boat);
		boat.discard();
	}

	/**
	 * Whether {@code mount} may ride {@code vehicle}. On the server, a mod-spawned boat only takes
	 * the player who owns it; everything else is allowed.
	 */
	public static boolean mayMount(Entity mount, Entity vehicle) {
		// Boats the mod did not spawn, and every mount on the client, are left to the usual rules.
		if (mount.level().isClientSide() || !OWNED.contains(vehicle)) return true;
		return mount instanceof Player player && BOATS.get(player.getUUID()) == vehicle;
	}

	/** Dismounts a leaving player and removes their boat. */
	public static void onLogout(Player player) {
		// Players without a swarm boat are not dismounted from other vehicles.
		if (!BOATS.containsKey(player.getUUID())) return;
		player.stopRiding();
		remove(player);
	}
}
