// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer: not rebuilt; only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    private PlayerSkin skin;

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
