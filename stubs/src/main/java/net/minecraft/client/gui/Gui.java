// Stand-in for the host class net.minecraft.client.gui.Gui: not rebuilt; only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

// The screen on top of the game and the HUD under it.
public class Gui {
    public final Hud hud = new Hud();
    // What the last frame drew of the screen, so a test can read it.
    public GuiGraphicsExtractor lastFrame = new GuiGraphicsExtractor();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    // The old screen is removed, the new one laid out at the window's GUI-scaled size; null goes back to the game.
    public void setScreen(Screen screen) {
        // Null here only clears the screen, while the game's Minecraft.setScreen opens the title
        // screen when no world is loaded.
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        resize();
    }

    // The window changed size: the screen is laid out again.
    public void resize() {
        if (screen != null) {
            Minecraft minecraft = Minecraft.getInstance();
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
    }

    // One frame of the screen, the mouse at (mouseX, mouseY) in GUI pixels.
    public void render(int mouseX, int mouseY, float partialTick) {
        lastFrame = new GuiGraphicsExtractor();
        if (screen != null) {
            screen.extractRenderState(lastFrame, mouseX, mouseY, partialTick);
        }
    }
}
