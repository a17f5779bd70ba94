// Stand-in for the host class net.minecraft.util.ARGB: not rebuilt; only what the mod calls.
package net.minecraft.util;

public class ARGB {
    // An ABGR-packed colour (red in the low byte) repacked as ARGB: swaps red and blue.
    public static int fromABGR(int abgr) {
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }
}
