package fr.jallarex.server;

import fr.jallarex.ability.AbilityGate;
import fr.jallarex.ability.AbilitySet;
import fr.jallarex.network.AbilityRulesPayload;
import fr.jallarex.network.PlayerAbilitiesPayload;
import fr.jallarex.network.JallaRexNetwork;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The single source of truth for “which abilities does this player have”, server-side, with one chain
 * of {@link AbilityGate}s in charge: the admin {@linkplain AbilityRules rules}, the skill-tree
 * ownership, and any gate added through {@link #addGate}.
 *
 * <p>Whenever a player's abilities change, they are sent to him and the players around him; whenever
 * the rules he sees change, they are sent to him. It is recomputed every {@linkplain #POLL_TICKS}
 * ticks, and again on every admin change.
 */
public final class PlayerAbilities {

	/** How often the abilities are recomputed, in game ticks. */
	public static final int POLL_TICKS = 10;

	/**
	 * Gates run in this order, and the first refusal ends the check. The copy-on-write list lets
	 * addGate run while compute is iterating.
	 */
	private static final List<AbilityGate> GATES = new CopyOnWriteArrayList<>(List.of(
			AbilityRules.INSTANCE, // admins: the rules decide
			SkillProgress.INSTANCE // players: what was earned
	));

	/** The chain's verdict and what the player was last told. */
	private record Known(
			AbilitySet abilities, boolean abilitiesSent,
			@Nullable AbilitySet rulesSent, boolean adminSent, boolean skillTreeSent
	) {}

	private static final Map<UUID, Known> KNOWN = new ConcurrentHashMap<>();

	private PlayerAbilities() {}

	/** Adds a gate to the chain. */
	public static void addGate(AbilityGate gate) {
		GATES.add(gate);
	}

	/** What {@code player} may use. */
	public static AbilitySet get(Player player) {
		Known known = KNOWN.get(player.getUUID());
		// A cached verdict can be up to POLL_TICKS ticks old.
		if (known != null) return known.abilities;
		if (player instanceof ServerPlayer serverPlayer) {
			// Not computed yet: compute now, and leave the sending to the next refresh.
			AbilitySet abilities = compute(serverPlayer);
			// abilitiesSent is false and rulesSent is null, so the next refresh sends both.
			KNOWN.put(player.getUUID(), new Known(abilities, false, null, false, false));
			return abilities;
		}
		// Nothing known for a player that is not on this server.
		return AbilitySet.ALL;
	}

	/** Refresh one player every {@linkplain #POLL_TICKS} ticks, or at once when nothing is known of him. */
	public static void tick(ServerPlayer player) {
		// Also refreshes at once when there is no entry yet, for example right after login or
		// after onLoggedOut removed it.
		if (player.tickCount % POLL_TICKS == 0 || !KNOWN.containsKey(player.getUUID())) {
			refresh(player);
		}
	}

	/** Compute and, only when something moved, tell this player and the ones watching him. */
	public static void refresh(ServerPlayer player) {
		Known old = KNOWN.get(player.getUUID());
		AbilitySet abilities = compute(player);
		AbilitySet rules = AbilityRules.INSTANCE.rules(AbilityRules.serverOf(player));
		boolean admin = AbilityRules.isAdmin(player);
		boolean skillTree = AbilityRules.INSTANCE.skillTree(AbilityRules.serverOf(player));

		// Keep the client's skill tree in step.
		SkillProgress.sync(player);

		// Sent only when needed.
		boolean abilitiesChanged = old == null || !old.abilitiesSent || !abilities.equals(old.abilities);
		// A null rulesSent never equals the current rules, so it counts as a change.
		boolean rulesChanged = old == null || !rules.equals(old.rulesSent) || admin != old.adminSent
				|| skillTree != old.skillTreeSent;

		if (abilitiesChanged || rulesChanged) {
			// Stored before enforce runs below, because enforce reads these abilities through get.
			KNOWN.put(player.getUUID(), new Known(abilities, true, rules, admin, skillTree));
		}

		if (abilitiesChanged) {
			JallaRexNetwork.sendToLevel(player, new PlayerAbilitiesPayload(player.getId(), abilities), true);
		}

		// Drop any power state he may no longer use, before the rules are sent.
		ServerPowerStates.enforce(player);

		if (rulesChanged) {
			JallaRexNetwork.sendToPlayer(player, new AbilityRulesPayload(rules, admin, skillTree));
		}
	}

	/** The admins changed the rules: refresh everyone. */
	public static void refreshAll(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) refresh(player);
	}

	/** A watcher started tracking {@code target}, so he should know what {@code target} may use. */
	public static void onStartTracking(ServerPlayer watcher, ServerPlayer target) {
		JallaRexNetwork.sendToPlayer(
				watcher, new PlayerAbilitiesPayload(target.getId(), get(target)));
	}

	/** The player left, so nothing of him should keep getting compared to anything. */
	public static void onLoggedOut(ServerPlayer player) {
		// With the entry gone, the next tick refreshes at once and sends everything again.
		KNOWN.remove(player.getUUID());
		// Forget what his skill tree was last sent.
		SkillProgress.onLoggedOut(player);
	}

	/** Everything a player may use: what every gate allows, and only the usable ones. */
	private static AbilitySet compute(ServerPlayer player) {
		return AbilitySet.filter(ability -> {
			for (AbilityGate gate : GATES) {
				if (!gate.allows(player, ability)) return false;
			}
			return true;
		}).usableOnly();
	}
}
