// Stand-in for the host class net.minecraft.world.Difficulty: not rebuilt; only what the mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
