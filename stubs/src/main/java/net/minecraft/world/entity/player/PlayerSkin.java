// Stand-in for the host class net.minecraft.world.entity.player.PlayerSkin: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
    public record Texture(Identifier texturePath) {}
}
