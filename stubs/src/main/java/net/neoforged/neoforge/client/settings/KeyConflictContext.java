// Stand-in for the host class net.neoforged.neoforge.client.settings.KeyConflictContext: not rebuilt; only what the mod calls.
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
    /**
     * Only IN_GAME; NeoForge also has UNIVERSAL and GUI.
     */
    IN_GAME
}
