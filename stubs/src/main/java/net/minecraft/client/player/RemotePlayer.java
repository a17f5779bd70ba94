// Stand-in for the host class net.minecraft.client.player.RemotePlayer: not rebuilt; only what the stand-in game calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;

/** Another player, as this client sees him: moved by what the server sends. */
public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(ClientLevel level, String name) {
        super(level, name);
    }
}
