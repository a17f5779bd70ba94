// Stand-in for the host class net.minecraft.client.input.KeyEvent: not rebuilt; only what the mod calls.
package net.minecraft.client.input;

public record KeyEvent(int key) {}
