package fr.jallarex.server;

import com.mojang.brigadier.CommandDispatcher;

import fr.jallarex.power.BlockLift;
import fr.jallarex.power.BuildGuard;
import fr.jallarex.power.SwarmBoat;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The server events the common side takes part in. */
public final class ServerEvents {

	private ServerEvents() {}

	/** Bring a watcher up to date when {@code target} is a player. */
	public static void onStartTracking(ServerPlayer watcher, Entity target) {
		// Only players carry abilities and power states; other entities are ignored.
		if (target instanceof ServerPlayer player) {
			PlayerAbilities.onStartTracking(watcher, player);
			ServerPowerStates.onStartTracking(watcher, player);
		}
	}

	public static void setBuildEvents(BuildGuard.LoaderEvents events) {
		BuildGuard.setLoaderEvents(events);
	}

	/** Registers the {@code /jallarex} command tree. */
	public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
		JallaRexCommand.register(dispatcher);
	}

	/** Let every mechanic running for {@code player} give up before he leaves. */
	public static void onLoggedOut(ServerPlayer player) {
		// The mechanics are stopped first, while his power state and abilities are still stored.
		// Abilities are dropped last.
		SwarmBoat.onLogout(player);
		BlockLift.onLogout(player);
		ServerPowerStates.onLoggedOut(player);
		PlayerAbilities.onLoggedOut(player);
	}
}
