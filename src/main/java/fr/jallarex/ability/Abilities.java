package fr.jallarex.ability;

import fr.jallarex.network.CarriedBlock;
import fr.jallarex.network.Disguise;
import fr.jallarex.network.PowerState;
import fr.jallarex.network.Transfer;
import fr.jallarex.server.PlayerAbilities;

import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

/// Looks up a player's abilities on either side.
///
/// - On the **server** they come from [`PlayerAbilities`].
/// - On the **client** they come from a lookup installed through
///   [`Abilities#setClientLookup`]; until one is installed, every ability is allowed.
public final class Abilities {

    /**
     * Until a real lookup is installed, client-side checks pass for every ability.
     */
    private static Function<Player, AbilitySet> clientLookup = player -> AbilitySet.ALL;

    private Abilities() {}

    /// Replaces the lookup used on client worlds.
    public static void setClientLookup(Function<Player, AbilitySet> lookup) {
        clientLookup = lookup;
    }

    /// The abilities `player` currently has — the client lookup on a client world,
    /// [`PlayerAbilities`] on the server.
    public static AbilitySet of(Player player) {
        // Which side answers depends only on the player's level, never on the caller.
        return player.level().isClientSide() ? clientLookup.apply(player) : PlayerAbilities.get(player);
    }

    /**
     * Checks usability, so an ability held while an ancestor is missing is refused.
     */
    public static boolean allows(Player player, Ability ability) {
        return of(player).usable(ability);
    }

    /// The power state actually in effect for a player with `abilities`: every part
    /// whose ability is not usable is dropped.
    public static PowerState restrict(PowerState state, AbilitySet abilities) {
        // Without SWARM no other part can apply, so the whole state collapses to HUMAN.
        if (!abilities.usable(Ability.SWARM)) {
            return PowerState.HUMAN;
        }
        Transfer transfer = state.transfer();
        // A transfer with a passage is a squeeze and is gated by SQUEEZE; one without a passage is
        // gated by TRANSFER.
        if (transfer != null && !abilities.usable(transfer.passage() != null ? Ability.SQUEEZE : Ability.TRANSFER)) {
            transfer = null;
        }
        // A fluid disguise is gated by WATER_SOURCE, any other by BLOCK.
        Disguise disguise = state.disguise();
        if (disguise != null && !abilities.usable(disguise.isFluid() ? Ability.WATER_SOURCE : Ability.BLOCK)) {
            disguise = null;
        }
        CarriedBlock carry = state.carry();
        if (carry != null && !abilities.usable(carryAbility(carry))) {
            carry = null;
        }
        // Disguise is already restricted here, so without CUBE the cube survives only if the
        // disguise did. An unusable SMOTHER leaves -1 in the smother slot.
        return new PowerState(
                state.swarm(),
                transfer,
                // The cube stays while CUBE is usable or a disguise is still worn.
                state.cube() && (abilities.usable(Ability.CUBE) || disguise != null),
                disguise,
                abilities.usable(Ability.MOB) ? state.mob() : null,
                state.boat() && abilities.usable(Ability.BOAT),
                state.climb() && abilities.usable(Ability.CLIMB),
                carry,
                abilities.usable(Ability.SMOTHER) ? state.smother() : -1,
                // The mob pose needs a mob plus both MOB and MOB_SPECIAL.
                state.mobPose()
                        && state.mob() != null
                        && abilities.usable(Ability.MOB)
                        && abilities.usable(Ability.MOB_SPECIAL)
        );
    }

    /// The ability a carried block is gated by.
    public static Ability carryAbility(CarriedBlock carry) {
        // Water carries and block carries are gated separately, so either can be denied alone.
        return carry.isWater() ? Ability.CARRY_WATER : Ability.CARRY_BLOCK;
    }
}
