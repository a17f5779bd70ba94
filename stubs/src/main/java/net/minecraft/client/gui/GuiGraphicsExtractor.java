// Stand-in for the host class net.minecraft.client.gui.GuiGraphicsExtractor: not rebuilt; only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// Records what a frame draws; nothing reaches a screen.
public class GuiGraphicsExtractor {
    public record Fill(int x1, int y1, int x2, int y2, int argb, int stratum) {}
    public record Text(String text, int x, int y, int argb, boolean shadow, int stratum) {}
    public record Item(ItemStack stack, int x, int y, int stratum) {}
    public record Face(Player player, int x, int y, int size, int stratum) {}
    public record Figure(LivingEntity entity, int x1, int y1, int x2, int y2, int scale, int mouseX, int mouseY,
            int stratum) {}

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Face> faces = new ArrayList<>();
    public final List<Figure> figures = new ArrayList<>();
    // Open scissor rectangles {x1, y1, x2, y2}, innermost last.
    public final List<int[]> scissors = new ArrayList<>();
    public int stratum;

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new Fill(x1, y1, x2, y2, argb, stratum));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        texts.add(new Text(text, x, y, argb, shadow, stratum));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, Font.text(text), x, y, argb, shadow);
    }

    public void item(ItemStack stack, int x, int y) {
        items.add(new Item(stack, x, y, stratum));
    }

    // A player's face from its skin, size pixels square.
    public void face(Player player, int x, int y, int size) {
        faces.add(new Face(player, x, y, size, stratum));
    }

    // An entity's model in the box, turned toward the mouse.
    public void entity(LivingEntity entity, int x1, int y1, int x2, int y2, int scale, int mouseX, int mouseY) {
        figures.add(new Figure(entity, x1, y1, x2, y2, scale, mouseX, mouseY, stratum));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissors.add(new int[] {x1, y1, x2, y2});
    }

    public void disableScissor() {
        scissors.removeLast();
    }

    // What follows draws over everything before it.
    public void nextStratum() {
        stratum++;
    }
}
