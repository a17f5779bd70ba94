// Stand-in for the host class net.minecraft.client.gui.Gui: not rebuilt; only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

// The screen on top of the game and the HUD under it.
public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    // The old screen is removed, the new one laid out at the window's size; null goes back to the game.
    public void setScreen(Screen screen) {
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            Minecraft minecraft = Minecraft.getInstance();
            screen.init(minecraft, minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight());
        }
    }
}
