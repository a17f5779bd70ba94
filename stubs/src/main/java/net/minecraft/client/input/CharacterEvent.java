// Stand-in for the host class net.minecraft.client.input.CharacterEvent: not rebuilt; only what the mod calls.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {}
