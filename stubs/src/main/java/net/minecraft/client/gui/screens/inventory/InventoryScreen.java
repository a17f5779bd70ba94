// Stand-in for the host class net.minecraft.client.gui.screens.inventory.InventoryScreen: not rebuilt; only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends Screen {
    private final Player player;

    /**
     * This screen counts as pausing through Screen, unlike the game's inventory, which does not
     * pause.
     */
    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    // The slots are not rebuilt; the mod adds its buttons after this.
    protected void init() {
    }
}
