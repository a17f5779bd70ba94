package fr.jallarex.server;

import fr.jallarex.ability.Abilities;
import fr.jallarex.network.PlayerPowerPayload;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.PowerStatePayload;
import fr.jallarex.network.JallaRexNetwork;
import fr.jallarex.power.BlockLift;
import fr.jallarex.power.MobPowers;
import fr.jallarex.power.SwarmSmother;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Where player power states are kept on the server:
 *
 * <ul>
 *   <li>{@link #onPowerState} takes a request from one player, filters out what he may not use, stores
 *       it and forwards it to the clients around;</li>
 *   <li>{@link #onStartTracking} brings a watcher up to date when he can see someone;</li>
 *   <li>{@link #get} returns the stored state of a player.</li>
 * </ul>
 */
public final class ServerPowerStates {

	/**
	 * One entry per player UUID, added by update and removed on logout.
	 */
	private static final Map<UUID, PowerState> STATES = new ConcurrentHashMap<>();

	private ServerPowerStates() {}

	/** A player asked to change his power state: restrict it, then record it and tell those who can see. */
	public static void onPowerState(ServerPlayer player, PowerStatePayload payload) {
		// A requested state is never stored as sent; it always goes through the same filter as
		// enforce.
		update(player, allowed(player, payload.state()));
	}

	/**
	 * Given what he may now do, take away whatever part of his stored state he may no longer use. Run
	 * from {@link PlayerAbilities} whenever it refreshes a player.
	 */
	public static void enforce(ServerPlayer player) {
		PowerState state = STATES.get(player.getUUID());
		if (state == null) return; // no state recorded yet

		PowerState allowed = allowed(player, state);
		// Only a state that the filter actually changed is stored and resent, so a routine refresh
		// sends nothing.
		if (!allowed.equals(state)) update(player, allowed);
	}

	private static PowerState allowed(ServerPlayer player, PowerState state) {
		// The abilities he has, then the forms he has learned.
		return SkillProgress.restrictForm(player, Abilities.restrict(state, PlayerAbilities.get(player)));
	}

	private static void update(ServerPlayer player, PowerState state) {
		// previous is null on his first state, and that always triggers a resize.
		PowerState previous = STATES.put(player.getUUID(), state);

		// Resize him when the new state changes his size.
		if (previous == null || previous.changesSize(state)) player.refreshDimensions();

		BlockLift.onState(player, state);
		JallaRexNetwork.sendToLevel(player, new PlayerPowerPayload(player.getId(), state), false);
	}

	@Nullable
	public static PowerState get(Player player) {
		return STATES.get(player.getUUID());
	}

	/** When someone can see {@code target} again, bring him up to date with their state. */
	public static void onStartTracking(ServerPlayer watcher, ServerPlayer target) {
		PowerState state = STATES.get(target.getUUID());
		// Nothing is sent for a player who has never set a state.
		if (state != null) JallaRexNetwork.sendToPlayer(watcher, new PlayerPowerPayload(target.getId(), state));
	}

	/** When a player leaves, let every mechanic running for him give up before he goes. */
	public static void onLoggedOut(ServerPlayer player) {
		MobPowers.onLoggedOut(player);
		SwarmSmother.onLoggedOut(player);
		// Removed last, so MobPowers and SwarmSmother can still read get(player) while they stop.
		STATES.remove(player.getUUID());
	}
}
