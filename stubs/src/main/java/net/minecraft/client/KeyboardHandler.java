// Stand-in for the host class net.minecraft.client.KeyboardHandler: not rebuilt; only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

// Keys (SDL scancodes) and typed characters: an open screen takes them; in game, escape pauses and any
// other key clicks the key mappings bound to it.
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void press(int key) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.keyPressed(new KeyEvent(key));
        } else if (key == InputConstants.KEY_ESCAPE) {
            minecraft.gui.setScreen(new PauseScreen(true));
        } else {
            KeyMapping.click(InputConstants.Type.KEYBOARD.getOrCreate(key));
        }
    }

    public void type(String text) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) text.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c)));
    }
}
