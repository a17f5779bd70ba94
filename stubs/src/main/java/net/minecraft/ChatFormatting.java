// Stand-in for the host class net.minecraft.ChatFormatting: not rebuilt; only what the mod calls.
package net.minecraft;

public enum ChatFormatting {
    GOLD, GRAY, GREEN, RED, WHITE, BOLD
}
