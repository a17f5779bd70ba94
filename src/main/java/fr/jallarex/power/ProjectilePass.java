package fr.jallarex.power;

import fr.jallarex.ability.Abilities;
import fr.jallarex.ability.Ability;
import fr.jallarex.network.PowerState;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Lets projectiles pass through a swarming player.
 */
public final class ProjectilePass {
	private ProjectilePass() {
	}

	/**
	 * Whether projectiles pass through {@code target}: a non-spectator player who is swarming, is
	 * neither a mob nor a block mimic, and is allowed the projectiles ability.
	 */
	public static boolean passesThrough(Entity target) {
		if (!(target instanceof Player player) || player.isSpectator()) return false;
		PowerState state = PowerHitbox.stateOf(player);

		// Swarming alone is not enough: a mob or block mimic is hit even while swarming.
		return state != null && state.swarm() && state.mob() == null && state.disguise() == null
				&& Abilities.allows(player, Ability.PROJECTILES);
	}
}
