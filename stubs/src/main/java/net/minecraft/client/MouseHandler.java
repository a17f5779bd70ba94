// Stand-in for the host class net.minecraft.client.MouseHandler: not rebuilt; only what the mod calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

// The pointer, in GUI-scaled pixels, and its buttons, SDL buttons (1 left, 2 middle, 3 right): presses,
// releases and the wheel go to the screen on top, and each frame draws the screen at the pointer.
public class MouseHandler {
    private final Minecraft minecraft;
    private double x;
    private double y;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void press(int button) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)), false);
    }

    public void release(int button) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0)));
    }

    // A press and release at a point.
    public void click(double x, double y, int button) {
        moveTo(x, y);
        press(button);
        release(button);
    }

    // The wheel turned by yOffset notches: over a screen, the screen takes it at the pointer; in game, unless a listener takes it, the hotbar selection moves.
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(x, y, xOffset, yOffset);
            return;
        }
        if (minecraft.player == null || yOffset == 0) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(yOffset)).isCanceled()) return;
        Inventory inventory = minecraft.player.getInventory();
        // One slot moves per event, whatever the size of yOffset, and window is ignored; the
        // game's handler also applies wheel sensitivity and changes flying speed in spectator
        // mode.
        inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), Inventory.getSelectionSize()));
    }
}
