// Stand-in for the host class net.minecraft.world.entity.player.Inventory: not rebuilt; only the hotbar selection the wheel moves.
package net.minecraft.world.entity.player;

public class Inventory {
    private int selected;

    public static int getSelectionSize() {
        return 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /**
     * Any value is stored here; the game throws for a slot outside the hotbar.
     */
    public void setSelectedSlot(int slot) {
        selected = slot;
    }
}
