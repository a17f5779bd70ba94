// Stand-in for the host class net.minecraft.client.gui.Font: not rebuilt; only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    // Every character is this many pixels wide.
    static final int CHAR = 6;

    // A wrapped line of plain text.
    record Line(String text) implements FormattedCharSequence {}

    static String text(FormattedCharSequence line) {
        // Any sequence not made by split reads as empty, so it measures 0 and draws no text.
        return line instanceof Line l ? l.text() : "";
    }

    public int width(String text) {
        // Every code point counts as CHAR, with no per-glyph widths, unlike the game's Font.
        return text.codePointCount(0, text.length()) * CHAR;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(text(text));
    }

    // Word wrap: breaks at spaces and newlines, and inside a word longer than the width.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) {
                    lines.add(new Line(line));
                }
                line = word;
                while (width(line) > maxWidth && width(line) > CHAR) {
                    String head = plainSubstrByWidth(line, Math.max(maxWidth, CHAR));
                    lines.add(new Line(head));
                    line = line.substring(head.length());
                }
            }
            lines.add(new Line(line));
        }
        return lines;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    // The longest start (or, with tail, end) of the text that fits in the width.
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int keep = Math.min(Math.max(maxWidth, 0) / CHAR, text.codePointCount(0, text.length()));
        return tail ? text.substring(text.offsetByCodePoints(text.length(), -keep))
                : text.substring(0, text.offsetByCodePoints(0, keep));
    }
}
