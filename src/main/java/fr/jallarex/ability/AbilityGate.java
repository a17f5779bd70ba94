package fr.jallarex.ability;

import net.minecraft.server.level.ServerPlayer;

/// Whether a player currently has a power enabled.
@FunctionalInterface
public interface AbilityGate {
    /**
     * Takes a ServerPlayer, so this check only answers for server-side players.
     */
    boolean allows(ServerPlayer player, Ability ability);
}
