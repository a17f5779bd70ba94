package fr.jallarex.client;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Thin wrapper over vanilla HUD messages. */
public final class Hud {
    private Hud() {}

    /** Sends a message to a player's action bar. */
    public static void actionBar(Player player, Component message) {
        // Overlay messages appear in the action bar, not in the chat log.
        player.sendOverlayMessage(message);
    }
}
