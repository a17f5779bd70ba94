// Stand-in for the host class net.minecraft.world.entity.player.PlayerModelPart: not rebuilt; only what the mod calls.
package net.minecraft.world.entity.player;

public enum PlayerModelPart {
    CAPE, JACKET, LEFT_SLEEVE, RIGHT_SLEEVE, LEFT_PANTS_LEG, RIGHT_PANTS_LEG, HAT
}
