// Stand-in for the host class net.minecraft.client.gui.screens.TitleScreen: not rebuilt; only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    /**
     * It inherits pausing and closing on Escape from Screen, both of which the game's title screen
     * turns off.
     */
    public TitleScreen() {
        super(Component.empty());
    }
}
