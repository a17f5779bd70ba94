/*
 * Wraps one game graphics object in the small set of drawing calls the mod's screens and widgets
 * use, and hands nearly every call straight on. Only frame and outlinedText build anything: each
 * is made of several plain fills or text draws. Clips are counted as they open and close, and end
 * closes whatever is still open, so a screen that stops drawing with a clip open does not carry
 * its scissor into later draws. Call end last in each frame.
 */
package fr.jallarex.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The drawing calls the mod's screens and buttons make, handed on to the game's graphics. One
 * canvas serves one frame of one screen or widget; {@link #end()} closes it. */
final class Canvas {
    private final GuiGraphicsExtractor graphics;
    /**
     * Read once when the canvas is built, and used by every text call on it.
     */
    final Font font = Minecraft.getInstance().font;
    /** Clips opened and not yet closed, so {@link #end()} can close what is left. */
    private int clips;

    Canvas(GuiGraphicsExtractor graphics) {
        this.graphics = graphics;
    }

    /** Fills the rectangle from (x1, y1) up to but not including (x2, y2). */
    void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.fill(x1, y1, x2, y2, argb);
    }

    /** A one-pixel outline just inside the {@code w} by {@code h} box at (x, y). */
    void frame(int x, int y, int w, int h, int argb) {
        // For x=10, y=20, w=5, h=3 the top row covers x 10 to 14 at y 20 and the bottom row is at
        // y 22. The two sides cover only y 21, so each corner pixel is filled exactly once.
        fill(x, y, x + w, y + 1, argb);
        fill(x, y + h - 1, x + w, y + h, argb);
        fill(x, y + 1, x + 1, y + h - 1, argb);
        fill(x + w - 1, y + 1, x + w, y + h - 1, argb);
    }

    /** Keeps what follows inside the rectangle until {@link #unclip()}. */
    void clip(int x1, int y1, int x2, int y2) {
        graphics.enableScissor(x1, y1, x2, y2);
        // Every clip must be matched by one unclip, or be left for end to close.
        clips++;
    }

    void unclip() {
        graphics.disableScissor();
        clips--;
    }

    /** Draws what follows over everything drawn so far, item icons included. */
    void raise() {
        graphics.nextStratum();
    }

    /** Closes the clips left open. */
    void end() {
        // Each pass closes one scissor, so two clips left open take two passes. The loop stops as
        // soon as the count is no longer above zero.
        while (clips > 0) {
            unclip();
        }
    }

    void text(Component text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    void text(FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    void text(String text, int x, int y, int argb, boolean shadow) {
        graphics.text(font, text, x, y, argb, shadow);
    }

    /** Text with a one-pixel black outline, readable over any background. */
    void outlinedText(String text, int x, int y, int argb) {
        // The four black copies, shifted one pixel left, right, up and down, are drawn first so
        // the coloured copy lands on top of them. No shadow is drawn, because the outline already
        // makes the text readable.
        text(text, x - 1, y, 0xFF000000, false);
        text(text, x + 1, y, 0xFF000000, false);
        text(text, x, y - 1, 0xFF000000, false);
        text(text, x, y + 1, 0xFF000000, false);
        text(text, x, y, argb, false);
    }

    /** A 16-pixel item icon with its top-left corner at (x, y). */
    void item(ItemStack stack, int x, int y) {
        graphics.item(stack, x, y);
    }

    /** The player's face, {@code size} pixels square. */
    void face(Player player, int x, int y, int size) {
        graphics.face(player, x, y, size);
    }

    /** The entity's model fitted in the box from (x1, y1) to (x2, y2), looking at the mouse. */
    void entity(LivingEntity entity, int x1, int y1, int x2, int y2, int scale, int mouseX, int mouseY) {
        graphics.entity(entity, x1, y1, x2, y2, scale, mouseX, mouseY);
    }
}
