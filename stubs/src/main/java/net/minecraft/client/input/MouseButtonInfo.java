// Stand-in for the host class net.minecraft.client.input.MouseButtonInfo: not rebuilt; only what the mod calls.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
