// Stand-in for the host class net.minecraft.util.FormattedCharSequence: not rebuilt; only what the mod calls.
package net.minecraft.util;

// A line of styled text, as a font splits it; the font's own lines implement it.
public interface FormattedCharSequence {
    /**
     * Empty interface here; the game's interface has accept, which feeds each styled character to
     * a sink.
     */
    FormattedCharSequence EMPTY = new FormattedCharSequence() {};
}
