// Stand-in for the host class net.minecraft.sounds.SoundSource: not rebuilt; only what the mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, BLOCKS, HOSTILE, PLAYERS
}
