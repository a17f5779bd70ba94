// Stand-in for the host class net.minecraft.client.gui.Hud: not rebuilt; only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    private Component overlayMessage;
    private boolean animateColor;
    private boolean hidden;

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateColor = animateColor;
    }

    public Component overlayMessage() {
        return overlayMessage;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }
}
