// Stand-in for the host class net.minecraft.client.gui.screens.PauseScreen: not rebuilt; only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    // False for the pause that shows no menu.
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.translatable("menu.game"));
        this.showPauseMenu = showPauseMenu;
    }

    // The menu's own buttons are not rebuilt; the mod adds its own after this.
    protected void init() {
    }
}
