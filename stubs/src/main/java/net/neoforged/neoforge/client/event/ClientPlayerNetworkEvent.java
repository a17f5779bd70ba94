// Stand-in for the host class net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.client.event;

public abstract class ClientPlayerNetworkEvent extends net.neoforged.bus.api.Event {
    /**
     * This LoggingOut carries no player, game mode or connection, unlike NeoForge's, which holds
     * all three.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
