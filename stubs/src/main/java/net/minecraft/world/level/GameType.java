// Stand-in for the host class net.minecraft.world.level.GameType: not rebuilt; only what the mod calls.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
