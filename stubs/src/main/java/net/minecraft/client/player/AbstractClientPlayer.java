// Stand-in for the host class net.minecraft.client.player.AbstractClientPlayer: not rebuilt; only what the mod calls.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    // Every player wears the default skin: the stand-in has no skin server.
    private PlayerSkin skin = new PlayerSkin(new PlayerSkin.Texture(
            net.minecraft.resources.Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png")));

    protected AbstractClientPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
