// Stand-in for the host class net.minecraft.client.gui.components.Tooltip: not rebuilt; only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    /**
     * Nothing reads the message, so it never shows.
     */
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }
}
