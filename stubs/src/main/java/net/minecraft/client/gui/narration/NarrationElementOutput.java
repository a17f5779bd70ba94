// Stand-in for the host class net.minecraft.client.gui.narration.NarrationElementOutput: not rebuilt; only what the mod calls.
package net.minecraft.client.gui.narration;

/**
 * The game's interface has add methods for narration parts; this one declares none.
 */
public interface NarrationElementOutput {}
