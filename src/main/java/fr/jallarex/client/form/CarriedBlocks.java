package fr.jallarex.client.form;

import fr.jallarex.network.CarriedBlock;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Every block the client sees being carried, by player id. The server owns
 * the truth (see {@link CarriedBlock}); this steps each carry's stages on
 * the client.
 */
public final class CarriedBlocks {

	private CarriedBlocks() {
	}

	/** Record what the server says the player carries; null marks a drop. */
	static void setWanted(int playerId, @Nullable CarriedBlock carry) {
		// A null carry with nothing tracked is ignored.
		CarryStages current = CARRIES.get(playerId);
		// A different serial is a new carry: it replaces the old one.
		if (current != null && carry != null && current.serial() != carry.serial()) {
			current = null;
		}
		if (current == null) {
			if (carry != null) {
				CARRIES.put(playerId, new CarryStages(carry));
			}
		} else {
			current.want(carry);
		}
	}

	/** Whether the player's carry with this serial has settled at its target. */
	public static boolean settled(int playerId, int serial) {
		CarryStages carry = CARRIES.get(playerId);
		return carry != null && carry.serial() == serial && carry.settled();
	}

	@Nullable
	public static CarryStages get(int playerId) {
		return CARRIES.get(playerId);
	}

	private static final float MAX_FRAME_DT = 0.05F;

	/**
	 * Render thread: step every carry by elapsed time and hand the live ones
	 * to {@code draw}. Frame dt is clamped so long hitches can't launch a swarm.
	 */
	public static void frame(ClientLevel level,
			float partialTick, float clock, Consumer<CarryStages> draw) {
		// The first frame steps by 0; a clock that runs backwards steps by 0; a hitch is capped at
		// 0.05 s.
		float dt = Float.isNaN(lastClock) ? 0.0F
				: Math.min(MAX_FRAME_DT, Math.max(0.0F, clock - lastClock));
		lastClock = clock;
		ObjectIterator<Int2ObjectMap.Entry<CarryStages>> iterator =
				CARRIES.int2ObjectEntrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			CarryStages carry = entry.getValue();
			// The player may not be loaded; the carry still steps, with a null player.
			Player player =
					level.getEntity(entry.getIntKey()) instanceof Player p ? p : null;

			carry.frame(player, level, partialTick, clock, dt);
			if (carry.done()) {
				// Removed through the iterator, the only safe way while iterating the map.
				iterator.remove();
				continue;
			}
			draw.accept(carry);
		}
	}

	public static void clear() {
		CARRIES.clear();
		// Reset so the first frame after a clear steps by 0 again.
		lastClock = Float.NaN;
	}

	private static final Int2ObjectMap<CarryStages> CARRIES =
			new Int2ObjectOpenHashMap<>();
	/** Render clock when the last frame ran; NaN before the first. */
	private static float lastClock = Float.NaN;
}
